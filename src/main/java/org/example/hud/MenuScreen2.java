/*
 * Runs the menu layer drawn over the game world. The `page` enum picks which screen `render()`
 * draws each frame, and `handleBack()` steps the same state one level backwards. Before
 * dispatching, `render()` makes the page fit the session: a finished match forces results, a
 * session that has not joined shows the connecting plate, and a lobby session keeps the page on
 * the lobby or one of its side pages. The per-page renderers draw immediate-mode widgets through
 * `menuUi` and, in response to clicks, change settings, session fields or `page`; many world and
 * network actions are queued through `game.runLater` instead of running mid-draw. Typing goes to
 * whichever field `selectedField` names, via `handleTextInput()`. `renderPause()` and
 * `renderDeathScreen()` are separate entry points that reuse the settings and loadout screens
 * through the `inSettings` and `inLoadout` flags.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.example.Localization;
import org.example.VersionInfo;
import org.example.audio.Effects;
import org.example.portmap.RelayHub;
import org.example.terrain.LevelRegistry;
import org.example.terrain.WorldPreset;

/**
 * Holds one instance of each sub-screen for the whole menu lifetime, so a sub-screen's state
 * (scroll, selection) persists between visits unless a caller resets it.
 */
final class MenuScreen2 {
    private final Game game;
    /**
     * Shared widget renderer for every page. Each frame entry point (`render`, `renderPause`,
     * `renderOverlay`, `renderDeathScreen`) opens it with `begin(s)` before drawing any widget.
     */
    final WidgetRenderer menuUi;
    /**
     * Built on the same `menuUi`, so results widgets draw in the same begin/end bracket as the
     * rest of the menu.
     */
    final VictoryScreen resultsView;
    final HeroSelectMenu heroSelect;
    final SettingsMenu modalPanel;
    final RankPanel rankPanel;
    final HeroPage heroPage;
    final ArmoryScreen armory;
    final MainPanel mainPanel;
    /** The lobby's mode picker (its mode button under the lobby panel opens it). */
    final ModeSelectScreen modeSelect;

    /**
     * `screenState()` reports `page.ordinal()`, so reordering these constants changes the numbers
     * callers receive.
     */
    enum Page {
        MAIN, JOIN, SETTINGS, LOBBY, RESULTS, BROWSER, HEROES, RANKS, HEROPAGE, CAMPAIGN, ARMORY, CREATIVE
    }

    /**
     * Page that `ARMORY` goes back to when closed. Only `openArmory` writes it.
     */
    private Page returnPage = Page.MAIN;
    Page page = Page.MAIN;
    /**
     * Set when settings were opened from the pause menu. `resetToMenu` then clears this flag
     * instead of moving `page` to `MAIN`.
     */
    boolean inSettings;
    /**
     * Loadout overlay flag. When set, `render` and `renderPause` draw the loadout instead of the
     * current page or pause list.
     */
    boolean inLoadout;
    final LoadoutScreen confirmPanel;
    /**
     * Which text field owns keyboard input: -1 none, 0 player name, 1 join address, 2 lobby name,
     * 3 lobby server, 4 create password, 5 join password, 6 lobby code (handed to
     * `lobbyPanels.typeCode`).
     */
    int selectedField = -1;
    /**
     * When non-empty, shown at the bottom of the menu in place of the texture pack hint.
     */
    String message = "";
    /**
     * Lobby name typed in the browser. Seeded from `cosmetics.lobbyName` in the constructor and
     * written back there while field 2 is focused.
     */
    String serverName = "";
    String password = "";
    String joinPassword = "";
    /**
     * Maximum player count for a created lobby. The picker offers 11 entries starting at 2, so the
     * value stays within 2..12.
     */
    int maxPlayers = 8;
    /**
     * Room id (from the room entry's `id()`) waiting for a password. -1 means no password prompt
     * is open; `render` and `renderFlyover` both test it.
     */
    int pendingJoinIndex = -1;
    /**
     * Browser create form's mode. The picker maps to coop (both false), pvp (pvp only) and ranked
     * (both true); ranked is sent only together with pvp.
     */
    boolean pvpMode = true;
    boolean rankedMode = false;
    /**
     * Arena id chosen for a created lobby (the result of `indexToArena`). -1 stands for the random
     * entry.
     */
    int arenaIndex = -1;
    /**
     * When true, the browser shows the room list even before `isLoggedIn()` becomes true.
     */
    boolean pendingConnect;
    final LevelCardRenderer mapPreview;

    MenuScreen2(Game game) {
        this.game = game;
        menuUi = new WidgetRenderer(game);
        resultsView = new VictoryScreen(game, menuUi);
        heroSelect = new HeroSelectMenu(game);
        modalPanel = new SettingsMenu(game);
        rankPanel = new RankPanel(game);
        heroPage = new HeroPage(game);
        armory = new ArmoryScreen(game);
        confirmPanel = new LoadoutScreen(game);
        mainPanel = new MainPanel(game);
        modeSelect = new ModeSelectScreen(game.modes);
        serverName = game.settings.cosmetics.lobbyName;
        mapPreview = new LevelCardRenderer(game);
        // Field initializers run before the constructor body, so `campaign`, declared further
        // down, already exists here.
        campaign.loadPixels();
    }

    /**
     * Clears `selectedField` so no text field keeps taking typed keys on the new page. The other
     * open* methods do the same.
     */
    void openHeroPage() {
        heroPage.open();
        page = Page.HEROPAGE;
        selectedField = -1;
    }

    final MapRenderer campaign = new MapRenderer();

    /**
     * `pick` is passed through to the campaign map; the lobby's mission tab opens it with `true`
     * and then preselects the current mission.
     */
    void openCampaign(boolean pick) {
        campaign.open(game, pick);
        page = Page.CAMPAIGN;
        selectedField = -1;
    }

    void closeToLobby() {
        // Returns to the lobby while the session is in one, else to `MAIN`, and restarts music for
        // the arena stored in settings.
        page = game.session != null && game.session.inLobby ? Page.LOBBY : Page.MAIN;
        game.music.play(game.settings.arena);
    }

    void openArmory() {
        // Keeps the page from before the first open. Reopening while already in the armory leaves
        // `returnPage` alone, so back never lands on `ARMORY` itself.
        returnPage = page == Page.ARMORY ? returnPage : page;
        armory.reset();
        page = Page.ARMORY;
        selectedField = -1;
    }

    void openRanks() {
        // Drops the cached online rank before resetting the panel; the null guard covers the case
        // where no online service exists.
        if (game.online != null) game.online.rank = null;
        rankPanel.reset();
        page = Page.RANKS;
        selectedField = -1;
    }

    boolean hasModal() {
        // True only while the settings screen is capturing a key binding.
        return modalPanel.isBinding();
    }

    boolean hasOpenScreen() {
        // True whenever the menu shows more than the bare main page: any other page, a main-panel
        // mode, the loadout, a focused field, or any session at all.
        return page != Page.MAIN || mainPanel.mode != MainPanel.Mode.NONE
                || inLoadout || selectedField >= 0 || game.session != null;
    }

    void openHeroes() {
        heroSelect.reset();
        page = Page.HEROES;
        selectedField = -1;
    }

    void returnToHub() {
        // Clears the hero realm selection so the hero screens start without one on their next
        // open.
        heroSelect.selectedRealm = -1;
        // Lobby wins over the browser, and the browser over MAIN; the browser is chosen only while
        // it is open (its lobby connection).
        page = game.session != null && game.session.inLobby ? Page.LOBBY
                : game.lobby != null ? Page.BROWSER : Page.MAIN;
    }

    /**
     * Arena ids in picker order. Picker index 0 is the random entry, and index i (i ≥ 1) maps to
     * `arenaIds[i - 1]`.
     */
    private static final int[] arenaIds = LevelRegistry.ids();

    /**
     * Builds the picker labels: the translated random label first, then one name per id. With ids
     * {3, 7} the result is [random, name of 3, name of 7].
     */
    static String[] arenaNames() {
        String[] names = new String[arenaIds.length + 1];
        names[0] = L("world.random");
        for (int i = 0; i < arenaIds.length; i++) names[i + 1] = LevelRegistry.nameOf(arenaIds[i]);
        return names;
    }

    /**
     * Maps an arena id to its picker index. An unknown id or -1 gives 0, the random entry. With
     * ids {3, 7}, id 7 maps to 2.
     */
    static int arenaToIndex(int arena) {
        for (int i = 0; i < arenaIds.length; i++) if (arenaIds[i] == arena) return i + 1;
        return 0;
    }

    /**
     * Inverse of `arenaToIndex`. Index 0 or an index past the end gives -1. With ids {3, 7}, index
     * 2 gives 7 and index 0 gives -1.
     */
    static int indexToArena(int index) {
        return index > 0 && index <= arenaIds.length ? arenaIds[index - 1] : -1;
    }

    /**
     * Short alias for translation with format arguments, used for every label in this class.
     */
    private static String L(String key, Object... args) {
        return Localization.translate(key, args);
    }

    /**
     * One title per `UltimateType` constant, in declaration order, so a picker index equals the
     * constant's ordinal.
     */
    static String[] gameModeNames() {
        var modes = UltimateController.UltimateType.values();
        String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++) names[i] = modes[i].title();
        return names;
    }

    /**
     * Called from `render` while a field is focused. Typed text is consumed once per frame and
     * appended only to the field `selectedField` names.
     */
    void handleTextInput() {
        var fontText = game.input.consumeTypedText();
        var settings = game.settings;
        // Snapshots of the three persisted values, compared at the end to decide whether settings
        // need saving.
        var prevName = settings.playerName;
        var prevAddress = settings.address;
        var prevServer = settings.server;
        // The name keeps only letters, digits, space, underscore and hyphen, and is cut to 16
        // characters. For example "Ann" + "b!c" becomes "Annbc".
        if (selectedField == 0 && !fontText.isEmpty())
            settings.playerName = truncate(settings.playerName + fontText.replaceAll("[^A-Za-z0-9 _\\-]", ""), 16);
        if (selectedField == 1 && !fontText.isEmpty())
            settings.address = truncate(settings.address + fontText, 64);
        if (selectedField == 2 && !fontText.isEmpty())
            serverName = truncate(serverName + fontText, 32);
        // Runs every frame field 2 is focused, even without typing, so the cosmetic lobby name
        // always mirrors `serverName`.
        if (selectedField == 2) settings.cosmetics.lobbyName = serverName;
        if (selectedField == 3 && !fontText.isEmpty())
            settings.server = truncate(settings.server + fontText, 64);
        if (selectedField == 4 && !fontText.isEmpty())
            password = truncate(password + fontText, 32);
        if (selectedField == 5 && !fontText.isEmpty())
            joinPassword = truncate(joinPassword + fontText, 32);
        // key codes: 259 = backspace, 257 = enter, 258 = tab
        if (selectedField == 6) game.lobbyPanels.typeCode(fontText,
                game.input.isPressed(259), game.input.isPressed(257));
        // Backspace trims one character from the focused field. The emptiness checks keep
        // `substring` from being called with -1.
        if (game.input.isPressed(259)) {
            if (selectedField == 0 && !settings.playerName.isEmpty())
                settings.playerName = settings.playerName.substring(0, settings.playerName.length() - 1);
            if (selectedField == 1 && !settings.address.isEmpty())
                settings.address = settings.address.substring(0, settings.address.length() - 1);
            if (selectedField == 2 && !serverName.isEmpty())
                serverName = serverName.substring(0, serverName.length() - 1);
            if (selectedField == 3 && !settings.server.isEmpty())
                settings.server = settings.server.substring(0, settings.server.length() - 1);
            if (selectedField == 4 && !password.isEmpty())
                password = password.substring(0, password.length() - 1);
            if (selectedField == 5 && !joinPassword.isEmpty())
                joinPassword = joinPassword.substring(0, joinPassword.length() - 1);
        }
        // Only name, address and server are persisted here. Lobby name and passwords are not saved
        // by this method. The profile name follows the player name on each change.
        if (!settings.address.equals(prevAddress) || !settings.server.equals(prevServer)
                || !settings.playerName.equals(prevName)) {
            settings.save();
            game.profile.name = settings.playerName;
        }
        // Enter in the browser's server field drops focus and reconnects the browser, so the new
        // server address takes effect.
        if (game.input.isPressed(257) && page == Page.BROWSER && selectedField == 3) {
            selectedField = -1;
            game.runLater(game.actions::openBrowser);
        }
        // Tab alternates the join page's two fields: 0 goes to 1, and any other value goes to 0.
        if (game.input.isPressed(258) && page == Page.JOIN)
            selectedField = selectedField == 0 ? 1 : 0;
        // Enter on the join page connects whichever field has focus.
        if (game.input.isPressed(257) && page == Page.JOIN)
            game.runLater(game.actions::connectToHost);
    }

    /**
     * Keeps the first `maxLength` characters; shorter text is returned unchanged.
     */
    private static String truncate(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /**
     * Handles one back press and returns true when it consumed it. The checks run in priority
     * order: key binding, lobby panel, connecting session, password prompt, focused field,
     * loadout, pause or death state, then the current page.
     */
    boolean handleBack() {
        if (modalPanel.isBinding()) {
            modalPanel.cancelBinding();
            return true;
        }
        if (game.matchController.lobbyPanel.consumeBack()) return true;
        // A session that has not joined yet is still connecting, so back cancels the connection.
        if (game.session != null && !game.session.joined) {
            game.runLater(game.actions::returnToMenu);
            return true;
        }
        // Closes the password prompt and discards the partly typed password.
        if (pendingJoinIndex >= 0) {
            pendingJoinIndex = -1;
            joinPassword = "";
            selectedField = -1;
            return true;
        }
        // Leaving a field saves settings, because name, address and server edits may be pending.
        if (selectedField >= 0) {
            selectedField = -1;
            game.settings.save();
            return true;
        }
        if (inLoadout) {
            inLoadout = false;
            return true;
        }
        // While paused or dead, only the pause menu's settings are closed here. Returning false
        // leaves the key unconsumed.
        if (game.state == Game.GameState.PAUSED || game.state == Game.GameState.DEAD) {
            if (inSettings) {
                resetToMenu();
                return true;
            }
            return false;
        }
        return switch (page) {
            // The main page delegates, so its result depends on the main panel's own state.
            case MAIN -> mainPanel.handleBack();
            case JOIN -> {
                // Goes back to the browser while its connection is open, otherwise to the main
                // page.
                page = game.lobby != null ? Page.BROWSER : Page.MAIN;
                selectedField = -1;
                yield true;
            }
            case SETTINGS -> {
                resetToMenu();
                yield true;
            }
            case LOBBY -> {
                // With the chat line open, back is swallowed and the lobby stays. Leaving is gated
                // by `confirmKeys`; when confirm returns false nothing else happens, but the press
                // still counts as consumed.
                if (game.social.lobby.chat.input.isOpen()) yield true;
                if (game.confirmKeys.confirm(game.isHost() ? "close_lobby" : "leave_lobby"))
                    game.runLater(game.actions::returnToMenu);
                yield true;
            }
            // Results cannot be left with back; `render` keeps forcing `RESULTS` while the match
            // is finished.
            case RESULTS -> true;
            case BROWSER -> {
                if (game.shareDialog.visible) {
                    game.shareDialog.visible = false;
                    yield true;
                }
                if (game.confirmKeys.confirm("offline"))
                    game.runLater(game.actions::closeBrowser);
                yield true;
            }
            case HEROES -> {
                returnToHub();
                yield true;
            }
            case RANKS -> {
                // Ranks opened from a finished match go back to results; otherwise they go back to
                // the browser.
                page = game.session != null && game.session.joined && !game.session.inLobby
                        && game.session.worldState.finished ? Page.RESULTS : Page.BROWSER;
                yield true;
            }
            case HEROPAGE -> {
                // The help view closes first, and only the next back leaves the hero page.
                if (heroPage.helpOpen) heroPage.closeHelp();
                else returnToHub();
                yield true;
            }
            case CAMPAIGN -> {
                // `campaign.back()` returning false means it had no inner step left, so the whole
                // map closes.
                if (!campaign.back()) closeToLobby();
                yield true;
            }
            case ARMORY -> {
                page = returnPage;
                yield true;
            }
            case CREATIVE -> {
                // Back only cancels a binding in the creative modal; the page stays `CREATIVE`.
                game.social.creative.modal.cancelBinding();
                yield true;
            }
        };
    }

    /**
     * Saves settings and reloads texture packs and the HUD, since pack and HUD scale may have
     * changed. Settings opened from pause clear only `inSettings`; settings opened from the menu
     * return to `MAIN`.
     */
    private void resetToMenu() {
        game.settings.save();
        game.texturePacks.reload();
        game.refreshHud();
        if (inSettings) {
            inSettings = false;
        } else {
            page = Page.MAIN;
        }
    }

    void render() {
        // UI scale relative to a 900-pixel-tall window. For example, a height of 1080 gives s =
        // 1.2, and every size below is multiplied by it.
        float s = game.height / 900.0f;
        game.match.economy.missionLog.tick();
        // A focused text field takes the frame's typing (the chat line reads its own).
        if (selectedField >= 0) handleTextInput();
        menuUi.begin(s);
        var g = game.canvas;
        int w = game.width, h = game.height;
        // A finished, joined match overrides every page. Ranks stay visible only when opened over
        // the results with an online service; any other page is forced to `RESULTS`.
        if (game.session != null && game.session.joined && !game.session.inLobby
                && game.session.worldState.finished) {
            if (page == Page.RANKS && game.online != null) {
                g.setDim(0.45f);
                // `rankPanel.render` returns true when the panel is closed, which goes back to the
                // results.
                if (rankPanel.render(menuUi, s)) page = Page.RESULTS;
                menuUi.end();
                return;
            }
            page = Page.RESULTS;
            resultsView.render(s);
            menuUi.end();
            return;
        }
        // These pages fill the screen themselves, so they skip the backdrop gradients, the
        // slide-in offset, the flyover card and the version footer.
        boolean flush = page == Page.CAMPAIGN || page == Page.ARMORY || page == Page.CREATIVE;
        if (!flush) {
            g.gradientRight(0, 0, w * 0.6f, h, 0x14233A, 0.62f, 0x14233A, 0.0f);
            g.fillGradient(0, h * 0.72f, w, h * 0.28f, 0x14233A, 0.0f, 0x14233A, 0.45f);
        }
        // A session still connecting replaces every page with the connecting plate.
        if (game.session != null && !game.session.joined) {
            renderConnecting(s);
            return;
        }
        // Inside a lobby only the hero, hero page, armory and campaign side pages may stay open;
        // anything else snaps back to `LOBBY`. Outside a lobby, stale `LOBBY` or `RESULTS` pages
        // fall back to the browser or main page.
        if (game.session != null && game.session.inLobby) {
            boolean allow = page == Page.HEROES || page == Page.HEROPAGE || page == Page.ARMORY
                    || page == Page.CAMPAIGN;
            if (!allow) page = Page.LOBBY;
        } else if (page == Page.LOBBY || page == Page.RESULTS) {
            page = game.lobby != null ? Page.BROWSER : Page.MAIN;
        }
        // The browser and ranks need the online service; without it they fall back to `MAIN`.
        if ((page == Page.BROWSER || page == Page.RANKS) && game.online == null) page = Page.MAIN;
        // The popup belongs to the main page and is closed as soon as another page shows.
        if (game.overlays.popup.open && page != Page.MAIN) game.overlays.popup.open = false;
        // The fade key changes when the popup index, the loadout or the page changes, which
        // restarts the slide-in for the new screen.
        if (!flush) drawHoverFade(game.overlays.popup.open ? "page" + game.overlays.popup.index
                : inLoadout ? "loadout" : page, s);
        if (game.overlays.popup.render(menuUi, s)) return;
        // The chronicle (the main page's hall of deeds) holds the menu while it is open.
        if (game.matchController.chronicle.render(menuUi, s)) {
            menuUi.end();
            return;
        }
        if (inLoadout) {
            renderLoadout(s);
            return;
        }
        // A crash screen, when present, takes over the main page for this frame.
        if (page == Page.MAIN && game.lobbyPanels.drawCrashScreen(menuUi, s)) {
            menuUi.end();
            return;
        }
        switch (page) {
            case MAIN -> renderMain(s);
            case JOIN -> renderJoin(s);
            case SETTINGS -> renderSettings(s);
            case LOBBY -> renderLobby(s);
            case BROWSER -> renderBrowser(s);
            case HEROES -> {
                // Each sub-screen's render returns true when it closes; the caller decides where
                // to go next.
                if (heroSelect.render(menuUi, s)) returnToHub();
            }
            case RANKS -> {
                if (rankPanel.render(menuUi, s)) page = Page.BROWSER;
            }
            case HEROPAGE -> {
                if (heroPage.render(menuUi, s)) returnToHub();
            }
            case CAMPAIGN -> {
                // Closing the campaign map goes to the lobby when inside one, otherwise to the
                // main page.
                if (campaign.update(menuUi, s)) closeToLobby();
            }
            case ARMORY -> {
                // The armory goes back to the page saved by `openArmory`.
                if (armory.render(menuUi, s)) page = returnPage;
            }
            case CREATIVE -> {
                // Returns right after the creative modal, so it gets no hint or footer.
                if (game.social.creative.modal.render(menuUi, s)) page = Page.MAIN;
                return;
            }
            default -> {
            }
        }
        // The flyover card is also skipped on pages that use the right side of the screen.
        if (page != Page.HEROES && page != Page.RANKS && page != Page.HEROPAGE && !flush) renderFlyover(s);
        // `message` wins over the pack hint. Settings shows no hint here because it draws the pack
        // hint or save path in its own footer.
        String hint = Localization.decodeTemplate(!message.isEmpty() ? message
                : page == Page.SETTINGS ? "" : game.texturePacks.hint());
        if (!hint.isEmpty()) {
            if (flush)
                g.drawText(hint, 80 * s, h - 96 * s, 18 * s, 0.7f, 1, 0.02f);
            g.drawText(hint, 80 * s, h - 96 * s, 18 * s, flush ? 0xFFF0D0 : 0xF0B04A, 1, 1, 0.02f);
        }
        // The version footer is left out where the page's own content sits at the bottom.
        if (page != Page.SETTINGS && page != Page.HEROPAGE && page != Page.LOBBY && !flush)
            g.drawText("V" + VersionInfo.VERSION_STRING + "   " + L("menu.footer"),
                    80 * s, h - 50 * s, 13 * s, 0x7D7466, 1, 1, 0.25f);
        menuUi.end();
    }

    /**
     * Key of the screen last given the slide-in, compared by `equals`, so a `Page` constant and an
     * equal string key both count as the same screen.
     */
    private Object lastHover;
    private float lastHoverTime;
    private int lastHoverFrame;

    /**
     * Restarts a 0.30-second ease when the key changes or when more than 2 frames have passed
     * since the last call, meaning the menu was not drawn in between. At 0.15 seconds the clamped
     * progress is 0.5 before easing, and the vertical offset shrinks from 16·s to 0 as t rises.
     */
    private void drawHoverFade(Object key, float s) {
        if (!key.equals(lastHover) || game.frameCount - lastHoverFrame > 2) {
            lastHover = key;
            lastHoverTime = game.time;
        }
        lastHoverFrame = game.frameCount;
        float t = KillFeed.easeOut(KillFeed.clamp((game.time - lastHoverTime) / 0.30f));
        game.canvas.setOffset(t, (1 - t) * 16 * s);
    }

    /**
     * Draws only the hero picker over live play. The backdrop fades out as `heroSelect.slide`
     * moves toward 1, and the return value tells the caller the picker closed.
     */
    boolean renderOverlay() {
        float s = game.height / 900.0f;
        menuUi.begin(s);
        float a = 1 - heroSelect.slide;
        game.canvas.gradientRight(0, 0, game.width * 0.55f, game.height,
                0x14233A, 0.55f * a, 0x14233A, 0.0f);
        boolean closed = heroSelect.render(menuUi, s);
        menuUi.end();
        return closed;
    }

    private float computeTopOffset(float s) {
        // Vertical space taken by the logo plus a 64·s top margin, used to place panels below it.
        return 64 * s + TextLayouts.drawLogo(game.canvas, 92 * s, 64 * s, 92 * s, game.time, 1);
    }

    /**
     * The main panel starts 44·s below the logo. The name field sits in the top-right corner on a
     * plate 18·s wider on each side.
     */
    private void renderMain(float s) {
        mainPanel.render(menuUi, s, computeTopOffset(s) + 44 * s);
        float fieldW = 300 * s;
        float fieldX = game.width - fieldW - 60 * s;
        float fieldY = 60 * s;
        game.canvas.fillRect(fieldX - 18 * s, fieldY - 38 * s, fieldW + 36 * s, 44 * s + 56 * s, 1.0f);
        // Clicking the field focuses it. A click anywhere outside drops focus and saves when the
        // name was the field being edited.
        if (menuUi.drawTextField("name", fieldX, fieldY, fieldW, 44 * s,
                L("menu.pilot_name"), game.settings.playerName, selectedField == 0))
            selectedField = 0;
        else if (menuUi.clicked && !menuUi.contains(fieldX, fieldY, fieldW, 44 * s)) {
            if (selectedField == 0) game.settings.save();
            selectedField = -1;
        }
        game.overlays.banner.render(menuUi, s);
        game.roundSystem.tutorialPanel.render(menuUi, s);
    }

    private void renderConnecting(float s) {
        float cx = game.width / 2.0f;
        float cy = game.height / 2.0f;
        // Plate width is at least 560·s and grows to fit the status text with 80·s of margin.
        float plateW = Math.max(560 * s,
                game.canvas.measureText(Localization.decodeTemplate(game.session.statusText), 20 * s) + 80 * s);
        game.canvas.fillRect(cx - plateW / 2.0f, cy - 100 * s, plateW, 250 * s, 1.0f);
        // The title alpha pulses between 0.6 and 1 using `|sin|` of time.
        game.canvas.drawTextCentered(L("menu.connecting"), cx, cy - 60 * s, 44 * s, 0xF0E7D4,
                0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 3.0f)), 0.30f);
        game.canvas.drawTextCentered(Localization.decodeTemplate(game.session.statusText), cx, cy + 10 * s,
                20 * s, 0xA39886, 1);
        if (menuUi.drawTab("cancel", cx - 150 * s, cy + 70 * s, 300 * s, 50 * s, L("common.cancel"), 0xD9573B, false))
            game.runLater(game.actions::returnToMenu);
    }

    /**
     * Join-by-address page. Its back tab always goes to `MAIN`, whereas the back key goes to the
     * browser when one is open.
     */
    private void renderJoin(float s) {
        float top = computeTopOffset(s) + 40 * s;
        float x = 80 * s;
        float w = 520 * s;
        menuUi.drawPanel(x, top, w, 400 * s, L("join.title"));
        float ix = x + 26 * s;
        float inputW = w - 52 * s;
        if (menuUi.drawTextField("jname", ix, top + 100 * s, inputW, 48 * s, L("join.your_name"),
                game.settings.playerName, selectedField == 0)) selectedField = 0;
        if (menuUi.drawTextField("jaddr", ix, top + 184 * s, inputW, 48 * s, L("join.address"),
                game.settings.address, selectedField == 1)) selectedField = 1;
        String hint = L("join.hint", RelayHub.DEFAULT_PORT);
        game.canvas.drawText(hint, ix, top + 242 * s,
                game.canvas.measureText(hint, 14 * s, inputW, 1, 0.02f), 0xA39886, 1, 1, 0.02f);
        // Connect and back share one row in a 55% / 42% split of the input width.
        if (menuUi.drawTab("connect", ix, top + 280 * s, inputW * 0.55f, 52 * s, L("join.connect"), 0xF0B04A, true))
            game.runLater(game.actions::connectToHost);
        if (menuUi.drawTab("jback", ix + inputW * 0.58f, top + 280 * s, inputW * 0.42f, 52 * s, L("common.back"), 0xA8A49A, false)) {
            page = Page.MAIN;
            selectedField = -1;
        }
    }

    /**
     * Draws settings as two columns inside a panel of at most 1360·s, clamped to the window.
     * Graphics fill the right column; audio, controls, video and gameplay stack in the left.
     */
    void renderSettings(float s) {
        var st = game.settings;
        float w = Math.min(1360 * s, game.width - 24 * s);
        float h = 860 * s;
        float x = (game.width - w) / 2.0f;
        float y = (game.height - h) / 2.0f;
        // Outside the menu state (opened from pause), the game behind is dimmed.
        if (game.state != Game.GameState.MENU) game.canvas.setDim(0.5f);
        menuUi.drawPanel(x, y, w, h, L("settings.title"));
        // When the settings modal (for example, a key binding) is showing, it replaces the rest of
        // the panel.
        if (modalPanel.render(menuUi, x, y, w, h, s)) return;
        float gap = 34 * s;
        // Column width splits the panel after 26·s side margins and a 34·s gap. At s = 1 with w =
        // 1360, col = (1360 − 52 − 34) / 2 = 637.
        float col = (w - 52 * s - gap) / 2.0f;
        float colX = x + 26 * s;
        float rh = 38 * s;
        float headerY = y + 72 * s;
        renderGraphics(st, colX + col + gap, headerY, col, rh, s);
        // Sum of the four volumes before the sliders run. Any slider change alters the sum, which
        // triggers a volume update.
        float vol = st.masterVolume + st.effectsVolume + st.interfaceVolume + st.musicVolume;
        menuUi.drawLabelRow(L("settings.audio"), colX, headerY, col - 100 * s);
        if (drawResetButton("rs_audio", colX + col - 92 * s, headerY, s)) {
            // A fresh `GameSettings` supplies the default values; only this section's fields are
            // copied from it.
            var defaults = new GameSettings();
            st.masterVolume = defaults.masterVolume;
            st.effectsVolume = defaults.effectsVolume;
            st.interfaceVolume = defaults.interfaceVolume;
            st.musicVolume = defaults.musicVolume;
        }
        float sliderY = headerY + 26 * s;
        // Earlier values of the effects and interface volumes, used to choose which preview sound
        // to play.
        float prevFx = st.effectsVolume;
        float prevUi = st.interfaceVolume;
        st.masterVolume = menuUi.drawSlider("master", colX, sliderY, col, rh, L("settings.master"),
                st.masterVolume, 0, 1, pct(st.masterVolume));
        sliderY += rh;
        st.effectsVolume = menuUi.drawSlider("sfx", colX, sliderY, col, rh, L("settings.effects"),
                st.effectsVolume, 0, 1, pct(st.effectsVolume));
        sliderY += rh;
        st.interfaceVolume = menuUi.drawSlider("uivol", colX, sliderY, col, rh, L("settings.ui_volume"),
                st.interfaceVolume, 0, 1, pct(st.interfaceVolume));
        sliderY += rh;
        st.musicVolume = menuUi.drawSlider("musicvol", colX, sliderY, col, rh, L("settings.music"),
                st.musicVolume, 0, 1, pct(st.musicVolume));
        float row2 = sliderY + (rh + 14 * s);
        // A volume change is applied at once. A preview sound plays at most every 0.18 seconds,
        // and only for effects (HIT) or interface (UI_CLICK) changes; master and music changes
        // stay silent.
        if (st.masterVolume + st.effectsVolume + st.interfaceVolume + st.musicVolume != vol) {
            game.applyVolume();
            if (game.time - lastUiSoundTime > 0.18f
                    && (st.effectsVolume != prevFx || st.interfaceVolume != prevUi)) {
                lastUiSoundTime = game.time;
                if (st.effectsVolume != prevFx) game.audio.play(Effects.SoundEvent.HIT, 0.6f);
                else game.audio.play(Effects.SoundEvent.UI_CLICK, 0.8f);
            }
        }
        menuUi.drawLabelRow(L("settings.controls"), colX, row2, col - 100 * s);
        if (drawResetButton("rs_controls", colX + col - 92 * s, row2, s)) {
            var defaults = new GameSettings();
            st.mouseSensitivity = defaults.mouseSensitivity;
            st.invertY = defaults.invertY;
            st.shoulderLeft = defaults.shoulderLeft;
        }
        float row3 = row2 + 26 * s;
        // Sensitivity ranges from 0.2 to 3.0 and shows with two decimals in the root locale, for
        // example "1.50x".
        st.mouseSensitivity = menuUi.drawSlider("sens", colX, row3, col, rh, L("settings.sensitivity"),
                st.mouseSensitivity, 0.2f, 3.0f,
                String.format(Locale.ROOT, "%.2fx", st.mouseSensitivity));
        row3 += rh;
        st.invertY = menuUi.drawToggle("invert", colX, row3, col / 2.0f - 6 * s, rh, L("settings.invert"), st.invertY);
        String[] shoulderNames = {L("settings.shoulder.right"), L("settings.shoulder.left")};
        // Picker index 0 is right shoulder and 1 is left, matching how `shoulderLeft` is mapped on
        // both sides.
        int shoulder = menuUi.drawOptionPicker("shoulder", colX + col / 2.0f + 6 * s, row3,
                col / 2.0f - 6 * s, rh, L("settings.shoulder"),
                shoulderNames,
                st.shoulderLeft ? 1 : 0, true);
        st.shoulderLeft = shoulder == 1;
        float row4 = row3 + (rh + 14 * s);
        menuUi.drawLabelRow(L("settings.video"), colX, row4, col - 100 * s);
        if (drawResetButton("rs_video", colX + col - 92 * s, row4, s)) {
            var defaults = new GameSettings();
            st.fov = defaults.fov;
            st.shake = defaults.shake;
            st.hudScale = defaults.hudScale;
            st.fpsCounter = defaults.fpsCounter;
            st.enemyOutlines = defaults.enemyOutlines;
        }
        float row5 = row4 + 26 * s;
        // Field of view ranges from 55 to 100 and is shown rounded to whole degrees.
        st.fov = menuUi.drawSlider("fov", colX, row5, col, rh, L("settings.fov"), st.fov, 55, 100,
                L("settings.deg", Math.round(st.fov)));
        row5 += rh;
        // Shake ranges from 0 to 1.5 and is shown as a percentage of itself, so 1.5 reads "150%".
        st.shake = menuUi.drawSlider("shake", colX, row5, col, rh, L("settings.shake"), st.shake, 0, 1.5f,
                pct(st.shake / 1.5f * 1.5f));
        row5 += rh;
        st.hudScale = menuUi.drawSlider("hud", colX, row5, col, rh, L("settings.hud"), st.hudScale, 0.75f, 1.6f,
                pct(st.hudScale));
        row5 += rh;
        // Fullscreen and vsync are read into locals first, so the display is re-applied only when
        // one of them actually changes.
        boolean fullscreen = menuUi.drawToggle("fullscreen", colX, row5, col / 2.0f - 6 * s, rh,
                L("settings.fullscreen"), st.fullscreen);
        boolean vsync = menuUi.drawToggle("vsync", colX + col / 2.0f + 6 * s, row5, col / 2.0f - 6 * s, rh,
                L("settings.vsync"), st.vsync);
        row5 += rh;
        st.fpsCounter = menuUi.drawToggle("fps", colX, row5, col / 2.0f - 6 * s, rh, L("settings.fps"), st.fpsCounter);
        st.enemyOutlines = menuUi.drawToggle("outlines", colX + col / 2.0f + 6 * s, row5,
                col / 2.0f - 6 * s, rh, L("settings.outlines"), st.enemyOutlines);
        row5 += rh;
        drawPackSelector(colX, row5, col, rh);
        float row6 = row5 + (rh + 14 * s);
        if (fullscreen != st.fullscreen || vsync != st.vsync) {
            st.fullscreen = fullscreen;
            st.vsync = vsync;
            // Display changes are queued for after drawing, not applied mid-frame.
            game.runLater(game::applyDisplay);
        }
        menuUi.drawLabelRow(L("settings.gameplay"), colX, row6, col - 100 * s);
        if (drawResetButton("rs_game", colX + col - 92 * s, row6, s)) {
            var defaults = new GameSettings();
            st.antiCamp = defaults.antiCamp;
            // ragnarokMode is changed only through gameSession.setReady, never by assigning the
            // field.
            if (st.ragnarokMode != defaults.ragnarokMode) game.gameSession.setReady(defaults.ragnarokMode);
        }
        float row7 = row6 + 26 * s;
        // The language picker is disabled when a language property overrides the choice. A switch
        // is saved immediately, because `handleBack` saving alone would not cover it.
        int lang = menuUi.drawOptionPicker("slang", colX, row7, col, rh, L("settings.language"),
                Localization.LANGUAGE_NAMES, Localization.getLanguageIndex(),
                Localization.languageFromProperty() == null);
        if (lang != Localization.getLanguageIndex() && Localization.languageFromProperty() == null) {
            Localization.switchLanguage(Localization.SUPPORTED_LANGS[lang]);
            st.language = Localization.getLanguage();
            st.save();
        }
        row7 += rh;
        st.antiCamp = menuUi.drawToggle("anticamp", colX, row7, col / 2.0f - 6 * s, rh, L("settings.anticamp"), st.antiCamp);
        boolean rag = menuUi.drawToggle("sragnarok", colX + col / 2.0f + 6 * s, row7, col / 2.0f - 6 * s, rh, L("lobby.ragnarok"), st.ragnarokMode);
        // As with the reset above, the toggle's new value goes through `setReady` instead of an
        // assignment.
        if (rag != st.ragnarokMode) game.gameSession.setReady(rag);
        row7 += rh + 18 * s;
        if (menuUi.drawTab("sback", colX, y + h - 76 * s, 240 * s, 50 * s, L("common.back"), 0xE3AE55, true))
            resetToMenu();
        // Shortens the settings path for display. Under `APPDATA` it is rewritten from the
        // "cragnarok" folder onward; the `cdx > 0` check needs that folder somewhere after the
        // start. Otherwise a path over 48 characters keeps its last 45 after "...". For example, a
        // 60-character path becomes 48 characters.
        String path = GameSettings.settingsFile().toString();
        int cdx = path.toLowerCase().indexOf("cragnarok");
        if (cdx > 0 && System.getenv("APPDATA") != null && path.startsWith(System.getenv("APPDATA")))
            path = "%APPDATA%\\" + path.substring(cdx);
        else if (path.length() > 48) path = "..." + path.substring(path.length() - 45);
        // A texture pack hint takes the footer's place; otherwise the footer shows where settings
        // are saved.
        String footer = game.texturePacks.hint();
        float textW = col - 260 * s;
        if (!footer.isEmpty()) {
            game.canvas.drawText(footer, colX + 260 * s, y + h - 62 * s,
                    game.canvas.measureText(footer, 16 * s, textW, 1, 0.02f), 0xF0B04A, 1, 1, 0.02f);
        } else {
            String savedTo = L("settings.saved_to", path);
            game.canvas.drawText(savedTo, colX + 260 * s, y + h - 58 * s,
                    game.canvas.measureText(savedTo, 12 * s, textW, 1, 0.02f), 0xA39886, 0.8f, 1, 0.02f);
        }
    }

    private void renderLoadout(float s) {
        // Loadout is shared by the menu and pause; outside the menu the game behind is dimmed.
        if (game.state != Game.GameState.MENU) game.canvas.setDim(0.5f);
        if (confirmPanel.render(menuUi, s)) inLoadout = false;
    }

    /**
     * Rounds to whole percent, for example 0.5 gives "50%" and 0.125 gives "13%".
     */
    private static String pct(float value) {
        return Math.round(value * 100) + "%";
    }

    /**
     * Starts far in the past so the first volume change can play its preview at once.
     */
    private float lastUiSoundTime = -9.0f;

    /**
     * The 92×24·s button sits 5·s above the label row's top edge so it lines up with the row's
     * text.
     */
    private boolean drawResetButton(String id, float x, float cy, float s) {
        return menuUi.drawSelectable(id, x, cy - 5 * s, 92 * s, 24 * s, L("settings.reset"), 0xA8A49A);
    }

    /**
     * Graphics column. Every option edits `st` directly, and the combined options are compared
     * each frame to decide whether to re-apply rendering.
     */
    private void renderGraphics(GameSettings st, float x, float y, float w, float rh, float s) {
        menuUi.drawLabelRow(L("settings.graphics"), x, y, w - 100 * s);
        // Reset applies preset index 2, the entry labelled high in the picker below.
        if (drawResetButton("rs_graphics", x + w - 92 * s, y, s)) QualityPresets.applyPreset(st, 2);
        y += 26 * s;
        String[] presetNames = {L("settings.q.low"), L("settings.q.medium"),
                L("settings.q.high"), L("settings.q.ultra"), L("settings.q.custom")};
        // `findPreset` answers 4 when the settings match no preset. Only then is the custom entry
        // listed, and picking it never applies anything because of the `picked < 4` check.
        int current = QualityPresets.findPreset(st);
        String[] pickerNames = current == 4 ? presetNames : Arrays.copyOf(presetNames, 4);
        int picked = menuUi.drawOptionPicker("gpreset", x, y, w, rh, L("settings.preset"),
                pickerNames, current, true);
        if (picked != current && picked < 4) QualityPresets.applyPreset(st, picked);
        y += rh + 10 * s;
        String off = L("settings.off");

        // Shadows offer three levels, reusing the off, low and high labels.
        st.shadows = menuUi.drawOptionPicker("gshadows", x, y, w, rh,
                L("settings.shadows"), new String[]{off, presetNames[0], presetNames[2]}, st.shadows, true);
        y += rh;
        // Render scale snaps to 0.05 steps: the slider value times 20 is rounded and divided by
        // 20, so 0.73 becomes 0.75.
        st.renderScale = Math.round(menuUi.drawSlider("gscale", x, y, w, rh,
                L("settings.render_scale"), st.renderScale, 0.5f, 1.0f,
                pct(st.renderScale)) * 20) / 20.0f;
        y += rh;
        String[] msaaNames = {off, "2x MSAA", "4x MSAA", "8x MSAA"};
        // The picker index is mapped into `QualityPresets.SHADOW_STEPS` and back with
        // `indexOfValue`, so `st.msaa` holds the step value, not the index.
        st.msaa = QualityPresets.SHADOW_STEPS[menuUi.drawOptionPicker("gmsaa", x, y, w, rh, L("settings.msaa"),
                msaaNames, QualityPresets.indexOfValue(QualityPresets.SHADOW_STEPS, st.msaa), true)];
        y += rh;

        // Density uses the first three preset labels, so it ranges from 0 to 2.
        st.density = menuUi.drawOptionPicker("gdensity", x, y, w, rh,
                L("settings.density"), Arrays.copyOf(presetNames, 3), st.density, true);
        y += rh;
        String[] lightNames = {off, "8", "16", "32"};
        // Light count uses the same index-to-value mapping through `LIGHT_STEPS`.
        st.lights = QualityPresets.LIGHT_STEPS[menuUi.drawOptionPicker("glights", x, y, w, rh,
                L("settings.lights"), lightNames, QualityPresets.indexOfValue(QualityPresets.LIGHT_STEPS, st.lights), true)];
        y += rh;

        st.capes = menuUi.drawToggle("gcapes", x, y, w, rh, L("settings.capes"), st.capes);
        y += rh;
        st.voxelLight = menuUi.drawToggle("gvoxlight", x, y, w, rh, L("settings.voxel_light"), st.voxelLight);
        y += rh;
        // `drawFpsSetting` returns the height it used, so the hint below follows it.
        y += game.lobbyPanels.drawFpsSetting(menuUi, x, y, w, rh) + 10 * s;
        String hint = L("settings.graphics_hint");
        game.canvas.drawText(hint, x + 12 * s, y,
                game.canvas.measureText(hint, 14 * s, w - 24 * s, 1, 0.02f),
                0xA39886, 0.85f, 1, 0.02f);
        // A changed graphics option takes effect at once (queued, not during drawing).
        String graphics = st.shadows + "," + st.renderScale + "," + st.msaa + "," + st.density + "," + st.lights
                + "," + st.capes + "," + st.voxelLight;
        if (!graphics.equals(appliedGraphics)) {
            appliedGraphics = graphics;
            game.runLater(() -> QualityPresets.applySettings(game));
        }
    }

    /** The graphics options last handed to QualityPresets.applySettings. */
    private String appliedGraphics = "";

    /**
     * Entry 0 is the default pack (passed to `select` as null), and pack i appears at entry i + 1,
     * so `selectedIndex() + 1` gives the current entry. The picker is disabled when only the
     * default exists, and a new choice is queued rather than applied mid-draw.
     */
    private void drawPackSelector(float x, float y, float w, float rh) {
        var packs = game.texturePacks.list();
        String[] names = new String[packs.size() + 1];
        names[0] = L("pack.default");
        for (int i = 0; i < packs.size(); i++) names[i + 1] = packs.get(i).name().toUpperCase(Locale.ROOT);
        int current = game.texturePacks.selectedIndex() + 1;
        int picked = menuUi.drawOptionPicker("pack", x, y, w, rh, L("pack.label"), names, current, names.length > 1);
        if (picked != current)
            game.runLater(() -> game.texturePacks.select(picked == 0 ? null : packs.get(picked - 1)));
    }

    /**
     * Draws the lobby: players on the left, match options on the right and, when space allows, the
     * map card further right. `host` means this side runs the session, and most option edits below
     * apply only on the host.
     */
    private void renderLobby(float s) {
        // An open chat input line holds the whole lobby screen.
        if (game.social.lobby.chat.input.render(menuUi, s)) return;
        // Any pending mode change is applied before the mode picker draws; when the picker is
        // open, it replaces the lobby.
        modeSelect.applyOutMode();
        if (modeSelect.render(menuUi, s)) return;
        var session = game.session;
        boolean host = !session.remote;
        float top = 40 * s;
        float leftX = 80 * s;
        float panelW = 520 * s;
        // The creative lobby panel is taller to fit the chat block under the list.
        float panelH = (session.creative ? 736 : 640) * s;
        menuUi.drawPanel(leftX, top, panelW, panelH, L("lobby.title"));
        var g = game.canvas;
        g.drawTextRight(session.getPlayerCount() == 1 ? L("lobby.pilot")
                        : L("lobby.pilots", session.getPlayerCount()),
                leftX + panelW - 26 * s, top + 26 * s, 16 * s, 0xA39886, 1, 1, 0.2f);
        float rowY = top + 74 * s;
        // Bottom of the player list: the panel bottom (or the window bottom if lower on screen)
        // minus the chat block's height.
        float chatBottom = Math.min(top + panelH, game.height - 12 * s)
                - game.social.lobby.chat.height(s);
        for (var row : session.buildScoreboard()) {
            // Each scoreboard row holds id (`Integer`), name (`String`) and host flag (`Boolean`)
            // at positions 0, 1 and 2.
            int id = (Integer) row[0];
            boolean isHost = (Boolean) row[2];
            boolean mine = id == session.localId;
            float[] c = RemotePlayer.tintFor(id);
            // Player stripe colour: each tint channel is scaled to 60%, capped at 1, turned into
            // 0..255 and packed as RGB. For example, tint (1, 0.5, 0) gives 153, 76, 0.
            int rgb = ((int) (Math.min(1f, c[0] * 0.6f) * 255) << 16)
                    | ((int) (Math.min(1f, c[1] * 0.6f) * 255) << 8)
                    | (int) (Math.min(1f, c[2] * 0.6f) * 255);
            g.fillBar(leftX + 26 * s, rowY, panelW - 52 * s, 44 * s, mine ? 1f : 0.7f);
            g.fillRect(leftX + 28 * s, rowY + 2 * s, 6 * s, 40 * s, rgb, 1, 4);
            float nameX = leftX + 46 * s;
            // Rank badges appear only for the creative lobby with a connected online service; they
            // push the name right by 34·s.
            if (session.creative && game.online != null && session.isConnected()) {
                var name = (String) row[1];
                BadgeRenderer.drawBadgeLevel(g, nameX + 12 * s, rowY + 22 * s, 14 * s,
                        game.online.tierOf(name), game.online.levelOf(name), 1, game.time);
                nameX += 34 * s;
            }
            float nameW = NameTagRenderer.drawTextLine(g, (String) row[1], nameX,
                    rowY + 11 * s, 22 * s, mine ? 0xE3AE55 : 0xF0E7D4, 1);
            if (isHost) {
                g.drawText(L("common.host"), nameX + nameW + 14 * s, rowY + 15 * s,
                        14 * s, 0x93CF5C, 1, 1, 0.2f);
            } else if (game.online != null && session.isConnected()) {
                game.online.badges.drawFor(g, nameX + nameW + 16 * s, rowY + 15 * s, s, id);
            }
            // The mission log marker moves further left on rows that also show a kick button.
            if (!session.creative)
                game.match.economy.missionLog.drawPanel(leftX + panelW - (host && !isHost ? 150 : 50) * s,
                        rowY + 22 * s, s, id);
            // The host can kick any non-host row with a positive id. The kick is queued with a
            // translatable reason template.
            if (host && !isHost && id > 0 && menuUi.drawSelectable("kick" + id,
                    leftX + panelW - 120 * s, rowY + 8 * s, 84 * s, 28 * s, L("common.kick"), 0xD9573B))
                game.runLater(() -> session.kickPlayerWith(id, Localization.encodeTemplate("lobby.kicked")));
            // In command mode (`gameMode` 3), the host toggles each player's membership in
            // `hiddenIds`; other players only see a label when they are in it.
            if (session.gameMode == 3 && !isHost) {
                boolean hidden = session.hiddenIds.contains(id);
                float cmdX = leftX + panelW - (host ? 214 : 120) * s;
                if (host) {
                    if (menuUi.drawSelectable("cmd" + id, cmdX, rowY + 8 * s, 84 * s, 28 * s,
                            hidden ? L("common.cmd_on") : L("common.cmd_off"),
                            hidden ? 0x93CF5C : 0xA8A49A)) {
                        if (hidden) session.hiddenIds.remove(id);
                        else session.hiddenIds.add(id);
                        // Each host edit to session fields below is followed by `clearSyncTimer`,
                        // the call that marks the change to be sent.
                        session.clearSyncTimer();
                    }
                } else if (hidden) {
                    g.drawText(L("common.cmd"), cmdX + 30 * s, rowY + 15 * s, 14 * s, 0x93CF5C, 1, 1, 0.2f);
                }
            }
            rowY += 50 * s;
            // The list stops once the next row would overlap the chat block or the room-code
            // label, whichever is higher.
            if (rowY > Math.min(chatBottom - 50 * s,
                    top + panelH - 60 * s - game.lobbyPanels.codeOffset(s, host)))
                break;
        }
        game.lobbyPanels.drawCodeLabel(menuUi, leftX, top, panelW, panelH, s, host);
        if (session.creative) game.social.lobby.chat.render(menuUi, leftX, chatBottom, panelW, s, host);
        // While the chat line is open, the quick phrases stand above the chat block.
        if (session.creative && game.chat.isOpen())
            QuickChat.drawMenu(game, menuUi, leftX + 26 * s, chatBottom - 136 * s, panelW - 52 * s, s);
        float rightX = leftX + panelW + 30 * s;
        float rightW = 460 * s;
        menuUi.drawPanel(rightX, top, rightW, panelH, L("lobby.match"));
        float ix = rightX + 26 * s;
        float inputW = rightW - 52 * s;
        float mapY = top + 80 * s;
        float rowH = 44 * s;
        boolean online = game.online != null && session.isConnected();
        // While ranked is on, the options after this toggle are locked even for the host.
        boolean ranked = game.social.lobby.chat.drawRankedToggle(menuUi, ix, mapY, inputW, rowH, host, online);
        if (ranked) renderRankedTagSmall(rightX + rightW - 26 * s, top + 22 * s, s);
        float row2 = mapY + (rowH + 6 * s);
        int arena = indexToArena(menuUi.drawOptionPicker("larena", ix, row2, inputW, rowH,
                L("common.arena"), arenaNames(), arenaToIndex(session.roundId), host));
        // The arena is editable only by the host and is stored both in the session and in
        // settings, so the next lobby starts on it.
        if (host && arena != session.roundId) {
            session.roundId = arena;
            game.settings.arena = arena;
            session.clearSyncTimer();
        }
        float row3 = row2 + (rowH + 6 * s);
        float lowerY;
        if (session.creative) {
            if (game.social.lobby.isOpen()) {
                // An open social lobby shows both time and frag limits; otherwise only the time
                // limit and the chat footer are shown.
                handleLobbyLimits(session, host && !ranked, ix, row3, inputW, rowH, s);
            } else {
                var w = session.worldState;
                int t = drawLimitSelector("ltime", ix, row3, inputW, rowH, L("lobby.time_limit"),
                        Scoreboard.TIME_OPTIONS, w.timeLimit, true, host && !ranked);
                if (host && !ranked && t != w.timeLimit) {
                    game.settings.matchTime = t;
                    w.timeLimit = t;
                    // Setting the time limit to none while the kill limit is also none forces the
                    // kill limit to 25, so at least one limit remains.
                    if (t == 0 && w.killLimit == 0) {
                        game.settings.fragLimit = 25;
                        w.killLimit = 25;
                    }
                    session.clearSyncTimer();
                }
                var footer = game.social.lobby.chat;
                footer.drawFooter(menuUi, ix, row3 + rowH + 6 * s, inputW, rowH);
            }
            lowerY = row3 + 2 * (rowH + 6 * s);
        } else {
            // The host reads its active mission. Clients look the mission up by `missionIndex`,
            // where -1 means no mission.
            var mission = host ? game.match.economy.activeMission
                    : game.match.economy.missionIndex >= 0
                    ? Mission.byId(game.match.economy.missionIndex) : null;
            int diff = host ? game.match.economy.wrathLevel : game.match.economy.savedWrath;
            var mlabel = mission == null ? L("lobby.no_mission")
                    : mission.name() + "  –  " + Mission.nameOf(diff);
            if (menuUi.drawTab("lmission", ix, row3, inputW, rowH,
                    L("lobby.mission", mlabel), 0xFFC040, false)) {
                // The mission tab opens the campaign in pick mode, preselecting the current
                // mission if there is one.
                openCampaign(true);
                if (mission != null) campaign.select(mission);
            }
            float run = row3 + (rowH + 6 * s);
            int picked = menuUi.drawOptionPicker("lrun", ix, run, inputW, rowH,
                    L("lobby.saga"),
                    new String[]{L("menu.run_full"), L("menu.run_quick")},
                    game.settings.quickRun ? 1 : 0, host && mission == null);
            // Run length can be edited only by the host while no mission is chosen, and it is
            // saved immediately.
            if (host && mission == null && (picked == 1) != game.settings.quickRun) {
                game.settings.quickRun = picked == 1;
                game.settings.save();
            }
            lowerY = run + (rowH + 6 * s);
        }
        boolean locked = menuUi.drawToggle("lock", ix, lowerY, inputW, rowH,
                L("lobby.lock"), session.locked);
        // Non-hosts see the toggle, but their clicks are ignored because of the host check.
        if (host && locked != session.locked) {
            session.locked = locked;
            session.clearSyncTimer();
        }
        float modeY = lowerY + (rowH + 6 * s);
        int gameMode = menuUi.drawOptionPicker("cmdmode", ix, modeY, inputW, rowH,
                L("lobby.commands"), ModifierManager.modeNames(), session.gameMode, host && !ranked);
        if (host && !ranked && gameMode != session.gameMode) {
            session.gameMode = gameMode;
            session.clearSyncTimer();
        }
        float espY = modeY + (rowH + 6 * s);
        int esp = menuUi.drawOptionPicker("esp", ix, espY, inputW, rowH, L("lobby.esp"),
                new String[]{L("lobby.esp_off"), L("lobby.esp_team"), L("lobby.esp_all")},
                session.espMode, host && !ranked);
        if (host && !ranked && esp != session.espMode) {
            session.espMode = esp;
            session.clearSyncTimer();
        }
        float ragY = espY + (rowH + 6 * s);
        float half = (inputW - 8 * s) / 2.0f;
        // The Ragnarok toggle shows `isSynced()` and changes through `setReady`, like the settings
        // page toggle.
        boolean rag = menuUi.drawToggle("ragnarok", ix, ragY, half, rowH, L("lobby.ragnarok"), game.gameSession.isSynced());
        if (host && rag != game.gameSession.isSynced()) game.gameSession.setReady(rag);
        boolean pbspec = menuUi.drawToggle("pbspec", ix + half + 8 * s, ragY, half, rowH, L("lobby.join_spectator"), game.matchController.isTeamVisible());
        if (host && pbspec != game.matchController.isTeamVisible()) game.matchController.setSpectatorsAllowed(pbspec);
        float saveY = ragY + (rowH + 6 * s);
        String activeMap = game.gameSession.getMapName();
        // The `&& host` check comes after `drawTab`, so non-hosts still see the tab but their
        // clicks load nothing.
        if (menuUi.drawTab("lmap", ix, saveY, inputW, rowH,
                L("lobby.map", activeMap.isEmpty() ? L("lobby.map_none") : activeMap),
                activeMap.isEmpty() ? 0xA8A49A : 0x93CF5C, false) && host)
            game.gameSession.loadMapList();
        float btnY = saveY + (rowH + 20 * s);
        if (host) {
            var coop = game.match.economy.missionLog;
            if (!session.creative) {
                // The co-op start tab is enabled and turns green only once every player is ready.
                if (menuUi.drawTab("start", ix, btnY, inputW, 60 * s, coop.getStartLabel(),
                        coop.allReady() ? 0x93CF5C : 0xF0B04A, coop.allReady()))
                    coop.requestStart();
            } else {
                if (menuUi.drawTab("start", ix, btnY, inputW, 60 * s,
                        ranked ? L("ranked.start") : L("lobby.start"), 0x93CF5C, true))
                    game.runLater(game.actions::joinHostedWorld);
            }
            float infoY = btnY + 76 * s;
            if (ranked) {
                String rules = L("ranked.rules");
                game.canvas.drawText(L("ranked.rules_title"), ix, infoY, 13 * s, 0xF5C542, 1, 1, 0.25f);
                game.canvas.drawText(rules, ix, infoY + 22 * s,
                        game.canvas.measureText(rules, 14 * s, inputW, 1, 0.03f), 0xF0E7D4, 1, 1, 0.03f);
            } else if (session.isConnected()) {
                game.canvas.drawText(L("lobby.online_lobby"), ix, infoY, 13 * s, 0xA39886, 1, 1, 0.25f);
                game.canvas.drawText(game.online != null ? game.online.roomCode : "", ix, infoY + 20 * s,
                        20 * s, 0xE3AE55, 1, 1, 0.02f);
                String findIt = L("lobby.find_it");
                game.canvas.drawText(findIt, ix, infoY + 48 * s,
                        game.canvas.measureText(findIt, 13 * s, inputW, 1, 0.05f), 0xA39886, 1, 1, 0.05f);
                if (game.online != null)
                    game.online.badges.drawPanel(menuUi, ix, infoY + 72 * s, inputW, s);
            } else {
                String lan = String.join("   ", MultiplayerSession.listLanHosts());
                game.canvas.drawText(L("lobby.friends_join"), ix, infoY, 13 * s, 0xA39886, 1, 1, 0.25f);
                game.canvas.drawText(lan.isEmpty() ? "127.0.0.1" : lan, ix, infoY + 20 * s, 20 * s, 0xE3AE55, 1, 1, 0.02f);
                String port = L("lobby.port", session.getPort());
                game.canvas.drawText(port, ix, infoY + 48 * s,
                        game.canvas.measureText(port, 13 * s, inputW, 1, 0.05f), 0xA39886, 1, 1, 0.05f);
            }
        } else {
            // Clients see a pulsing waiting line. In co-op, their ready toggle sits above it and
            // moves the line down by 64·s.
            float a = 0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 2.5f));
            String msg = L("lobby.waiting");
            if (!session.creative) {
                boolean ready = game.match.economy.missionLog.isLocalReady();
                if (menuUi.drawTab("lready", ix, btnY, inputW, 60 * s,
                        L(ready ? "coop.not_ready" : "coop.ready"), ready ? 0xA8A49A : 0x93CF5C,
                        !ready)) {
                    game.match.economy.missionLog.toggleReady();
                }
                btnY += 64 * s;
            }
            game.canvas.drawText(msg, ix, btnY + 12 * s, game.canvas.measureText(msg, 18 * s, inputW, 1, 0.12f),
                    0xF0E7D4, a, 1, 0.12f);
            if (ranked) {
                String rules = L("ranked.rules");
                game.canvas.drawText(L("ranked.rules_title"), ix, btnY + 56 * s, 13 * s, 0xF5C542, 1, 1, 0.25f);
                game.canvas.drawText(rules, ix, btnY + 78 * s,
                        game.canvas.measureText(rules, 14 * s, inputW, 1, 0.03f), 0xF0E7D4, 1, 1, 0.03f);
            }
        }
        if (menuUi.drawTab("leave", leftX, top + panelH + 20 * s, 176 * s, 50 * s,
                host ? L("lobby.close") : L("lobby.leave"), 0xD9573B, false))
            game.runLater(game.actions::returnToMenu);
        var hero = game.localHero();
        if (menuUi.drawTab("lhero", leftX + 188 * s, top + panelH + 20 * s, 180 * s, 50 * s,
                L("hero.button", hero.getName()), hero.color, false))
            openHeroes();
        // The hero page tab exists only outside creative lobbies; the loadout tab exists only
        // inside them.
        if (!session.creative && menuUi.drawTab("lheropage", leftX + 188 * s, top + panelH + 80 * s,
                panelW - 188 * s, 44 * s,
                L("menu.heropage", hero.getName(), game.match.progression.levelOf(hero.ordinal())),
                0xFFC040, false)) openHeroPage();
        if (session.creative && menuUi.drawTab("lloadout", leftX + 380 * s, top + panelH + 20 * s,
                panelW - 380 * s, 50 * s, L("loadout.button"), 0xE3AE55, false))
            inLoadout = true;
        // The mode button and picker work in online mode only when the service reports itself
        // online.
        if (modeSelect.drawModeButton(menuUi, "lmode", leftX, top + panelH + 80 * s, 176 * s, 44 * s,
                modeSelect.currentModeId(online && game.online.isOnline()), true, s, leftX, 176 * s))
            modeSelect.open(online && game.online.isOnline());
        modeSelect.drawHoverPreview(menuUi);
        float mapX = rightX + rightW + 30 * s;
        // The map card needs at least 240·s of width to the right. The lobby chat is then placed
        // below the card.
        float mapCapW = Math.min(460 * s, game.width - mapX - 40 * s);
        if (mapCapW > 240 * s) {
            float bottom = mapPreview.drawCard(menuUi, session.roundId, mapX, top, mapCapW, s, false) + 14 * s;
            game.lobbyChat.place(mapX, top + bottom, mapCapW, panelH - bottom);
        }
    }

    /**
     * Draws the lobby browser: the room list on the left, the create-lobby form on the right, an
     * arena card and a social panel further right, and server controls under the list.
     */
    private void renderBrowser(float s) {
        var h = game.matchState;
        float top = computeTopOffset(s) + 30 * s;
        float leftX = 80 * s;
        float w = 700 * s;
        float plateH = 520 * s;
        menuUi.drawPanel(leftX, top, w, plateH, L("browser.title"));
        var g = game.canvas;
        float ix = leftX + 26 * s;
        float inputW = w - 52 * s;
        float rowY = top + 70 * s;
        // Until login (or a pending connect), the list area shows a pulsing connecting line or the
        // decoded error instead.
        boolean showList = h.isLoggedIn() || pendingConnect;
        if (showList) {
            if (h.profile != null) {
                String stats = L("browser.profile", h.profile.name, h.profile.wins, h.profile.matches, h.season != null ? h.season.rating() : "-");
                g.drawTextRight(stats, leftX + w - 26 * s, top + 26 * s, 15 * s, 0xA39886, 1, 1, 0.10f);
                // The max-rank badge sits left of the profile stats and appears only when the
                // current rank equals the maximum.
                if (h.rank != null && h.rank.current() == h.rank.max()) {
                    float sw = g.measureText(stats, 15 * s, 1, 0.10f);
                    BadgeRenderer.drawBadgeLevel(g, leftX + w - 26 * s - sw - 20 * s, top + 32 * s, 13 * s,
                            h.rank.tier(), h.rank.level(), 1, game.time);
                }
            }
            if (h.rooms.isEmpty())
                g.drawText(h.searchDone ? L("browser.empty") : L("browser.loading"),
                        ix, rowY + 10 * s, 18 * s, 0xA39886, 1, 1, 0.10f);
            String[] arenas = arenaNames();
            for (var e : h.rooms) {
                // Rows stop 110·s above the plate bottom, leaving room for the refresh, ranks and
                // share buttons.
                if (rowY > top + plateH - 110 * s) break;
                g.fillBar(ix, rowY, inputW, 48 * s, 0.7f);
                g.drawText(e.name(), ix + 14 * s, rowY + 6 * s, 20 * s, 0xF0E7D4, 1, 1, 0.02f);
                if (e.isFriend()) renderRankedTag(ix + 14 * s + g.measureText(e.name(), 20 * s, 1, 0.02f) + 12 * s, rowY + 7 * s, s);
                // Info line parts: address, arena name (an unknown arena shows the random label),
                // players/max, then in-match, locked, password and other-version notes when they
                // apply.
                String info = game.social.lobby.chat.formatName(e.address(), e.isFriend()) + "  -  "
                        + arenas[arenaToIndex(e.arenaIndex())] + "  -  "
                        + e.players() + "/" + e.maxPlayers()
                        + (e.isStarted() ? "  -  " + L("browser.in_match") : "")
                        + (e.locked() ? "  -  " + L("browser.locked") : "")
                        + (e.passworded() ? "  -  " + L("browser.password") : "")
                        + (e.version().equals(VersionInfo.VERSION_STRING) ? ""
                        : "  -  " + L("browser.other_version"));
                g.drawText(info, ix + 14 * s, rowY + 30 * s,
                        g.measureText(info, 12 * s, inputW - 170 * s, 1, 0.10f), 0xA39886, 1, 1, 0.10f);
                // Join appears only for unlocked rooms that are not full and run the same version.
                boolean canJoin = !e.locked() && e.players() < e.maxPlayers()
                        && e.version().equals(VersionInfo.VERSION_STRING);
                if (canJoin && menuUi.drawSelectable("ljoin" + e.id(),
                        ix + inputW - 142 * s, rowY + 10 * s, 130 * s, 28 * s,
                        e.passworded() ? L("browser.join_pw") : L("common.join"), 0x93CF5C)) {
                    int id = e.id();
                    // A passworded room opens the prompt and focuses field 5; other rooms are
                    // joined at once with an empty password.
                    if (e.passworded()) {
                        pendingJoinIndex = id;
                        joinPassword = "";
                        selectedField = 5;
                    } else {
                        game.runLater(() -> h.joinRoom(id, ""));
                    }
                }
                rowY += 54 * s;
            }
            if (menuUi.drawSelectable("lrefresh", ix, top + plateH - 50 * s, 140 * s, 32 * s,
                    L("browser.refresh"), 0xA8A49A))
                game.runLater(h::refresh);
            if (menuUi.drawSelectable("lranks", ix + 156 * s, top + plateH - 50 * s, 200 * s, 32 * s,
                    L("ranks.button"), 0xF5C542))
                openRanks();
            if (menuUi.drawSelectable("lmaps", ix + 366 * s, top + plateH - 50 * s, 160 * s, 32 * s,
                    L("share.button"), 0x93CF5C)) game.runLater(() -> game.shareDialog.toggle(h));
        } else {
            float a = 0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 3.0f));
            g.drawText(h.error.isEmpty() ? L("browser.connecting") : Localization.decodeTemplate(h.error),
                    ix, rowY + 10 * s, 20 * s, 0xF0E7D4, a, 1, 0.03f);
        }
        float rightX = leftX + w + 30 * s;
        float rightW = 460 * s;
        float f = top + 96 * s;
        float rh = 44 * s;
        menuUi.drawPanel(rightX, top, rightW, plateH, L("browser.create_title"));
        float rix = rightX + 26 * s;
        float rw = rightW - 52 * s;
        // When the name is empty and unfocused, the default name shows. When focused, it shows
        // empty so typing starts a fresh name.
        String defName = serverName.isEmpty() && selectedField != 2 ? defaultServerName() : serverName;
        if (menuUi.drawTextField("lname", rix, f, rw, 48 * s, L("browser.lobby_name"), defName, selectedField == 2))
            selectedField = 2;
        float mf = f + 72 * s;
        // Picker mapping: 0 coop, 1 pvp, 2 ranked; ranked always implies pvp.
        int modeSel = pvpMode ? (rankedMode ? 2 : 1) : 0;
        modeSel = menuUi.drawOptionPicker("lmode", rix, mf, rw, rh, L("common.mode"),
                new String[]{L("common.coop_waves"), L("common.pvp_dm"), L("ranked.mode")}, modeSel, true);
        pvpMode = modeSel >= 1;
        rankedMode = modeSel == 2;
        mf += rh + 6 * s;
        arenaIndex = indexToArena(menuUi.drawOptionPicker("lnarena", rix, mf, rw, rh,
                L("common.arena"), arenaNames(), arenaToIndex(arenaIndex), true));
        mf += rh + 6 * s;
        // Eleven entries for 2 to 12 players. For example, `maxPlayers` 8 shows as entry 6, and
        // picking entry 6 gives 8 back.
        String[] maxNames = new String[11];
        for (int i = 0; i < maxNames.length; i++) maxNames[i] = L("browser.players", i + 2);
        maxPlayers = menuUi.drawOptionPicker("lnmax", rix, mf, rw, rh, L("browser.max"),
                maxNames, maxPlayers - 2, true) + 2;
        mf += rh + 30 * s;
        // The password is masked with asterisks unless its field is focused.
        String shown = selectedField == 4 ? password : "*".repeat(password.length());
        if (menuUi.drawTextField("lpass", rix, mf, rw, 48 * s, L("browser.pw_field"), shown, selectedField == 4))
            selectedField = 4;
        mf += 72 * s;
        // The name, password, cap and ranked flag are copied to locals before queuing. `pvpMode`
        // and `arenaIndex` are fields, so the lambda reads them when it runs.
        if (menuUi.drawTab("lcreate", rix, mf, rw, 56 * s, L("browser.create"), 0x93CF5C, h.isLoggedIn()) && h.isLoggedIn()) {
            String name = serverName.isEmpty() ? defaultServerName() : serverName;
            String pw = password;
            int cap = maxPlayers;
            selectedField = -1;
            boolean ranked = rankedMode && pvpMode;
            game.runLater(() -> h.createLobby(name, pvpMode, arenaIndex, cap, pw, ranked));
        }
        float cardX = rightX + rightW + 20 * s;
        float cardW = Math.min(300 * s, game.width - cardX - 40 * s);
        // The arena card needs at least 220·s of width.
        if (cardW > 220 * s)
            mapPreview.drawCard(menuUi, arenaIndex, cardX, top, cardW, s, true);
        float backY = top + plateH + 20 * s;
        if (menuUi.drawTab("lback", leftX, backY, 220 * s, 50 * s,
                L("common.back"), 0xD9573B, false))
            game.runLater(game.actions::closeBrowser);
        if (menuUi.drawTextField("lserver", leftX + 240 * s, backY + 6 * s,
                300 * s, 44 * s, L("browser.server"), game.settings.server, selectedField == 3))
            selectedField = 3;
        // Reconnect drops field focus before reopening the browser, like enter in the server
        // field.
        if (menuUi.drawSelectable("lreconnect", leftX + 556 * s, backY + 8 * s, 150 * s, 32 * s,
                L("browser.reconnect"), 0xF0B04A))
        {
            selectedField = -1;
            game.runLater(game.actions::openBrowser);
        }
        if (menuUi.drawSelectable("ldirect", leftX + 722 * s, backY + 8 * s, 170 * s, 32 * s,
                L("browser.join_ip"), 0xA8A49A))
        {
            // Direct join opens the join page with the address field focused.
            page = Page.JOIN;
            selectedField = 1;
            message = "";
        }
        game.lobbyPanels.drawSocialPanel(menuUi, rightX + rightW + 30 * s, top, plateH, s, h);
        // Drawn after everything else so the prompt and share dialog sit on top.
        if (pendingJoinIndex >= 0) renderPasswordPrompt(s, h);
        if (game.shareDialog.visible) game.shareDialog.draw(menuUi, s, h);
    }

    /**
     * Modal prompt for a passworded room. `selectedField` is forced to 5 every frame, so typing
     * always reaches `joinPassword` while it is open.
     */
    private void renderPasswordPrompt(float s, MatchState h) {
        float pw = 520 * s;
        float ph = 250 * s;
        float px = (game.width - pw) / 2.0f;
        float py = (game.height - ph) / 2.0f;
        game.canvas.setDim(0.55f);
        menuUi.drawPanel(px, py, pw, ph, L("browser.pw_title"));
        float ix = px + 26 * s;
        float inputW = pw - 52 * s;
        if (menuUi.drawTextField("jpass", ix, py + 80 * s, inputW, 48 * s,
                L("browser.pw_needed"), "*".repeat(joinPassword.length()), true))
            selectedField = 5;
        selectedField = 5;
        int id = pendingJoinIndex;
        // 257 = enter
        if (menuUi.drawTab("jpok", ix, py + 160 * s, inputW * 0.55f, 52 * s, L("common.join"), 0x93CF5C, true)
                || game.input.isPressed(257)) {
            String pass = joinPassword;
            pendingJoinIndex = -1;
            joinPassword = "";
            selectedField = -1;
            game.runLater(() -> h.joinRoom(id, pass));
        } else if (menuUi.drawTab("jpcancel", ix + inputW * 0.58f, py + 160 * s,
                inputW * 0.42f, 52 * s, L("common.cancel"), 0xA8A49A, false)) {
            pendingJoinIndex = -1;
            joinPassword = "";
            selectedField = -1;
        }
    }

    String defaultServerName() {
        return L("browser.default_name", game.settings.playerName);
    }

    /**
     * Gold pill sized to the label plus 34·s, with a badge at its left end; used beside friend
     * rooms in the browser.
     */
    private void renderRankedTag(float x, float cy, float s) {
        String label = L("ranked.tag");
        float size = 12 * s;
        float labelW = game.canvas.measureText(label, size, 1, 0.20f);
        float tw = labelW + 34 * s;
        float th = 20 * s;
        game.canvas.fillRounded(x, cy, tw, th, 0xF5C542, 1, 4, 1.5f * s);
        BadgeRenderer.drawBadge(game.canvas, x + 11 * s, cy + th / 2.0f, 7 * s, 5, 1);
        game.canvas.drawText(label, x + 24 * s, WidgetRenderer.centerTextY(cy, th, size),
                size, 0x24180B, 1, 1, 0.20f);
    }

    /**
     * Right-aligned label with a badge to its left; marks a ranked lobby in the match panel's
     * corner.
     */
    private void renderRankedTagSmall(float rightEdge, float cy, float s) {
        String label = L("ranked.tag");
        float size = 18 * s;
        float labelW = game.canvas.measureText(label, size, 1, 0.20f);
        game.canvas.drawTextRight(label, rightEdge, cy + 2 * s, size, 0xF5C542, 1, 0.20f);
        BadgeRenderer.drawBadgeLevel(game.canvas, rightEdge - labelW - 22 * s,
                cy + 12 * s, 13 * s, 5, 5, 1, game.time);
    }

    /**
     * Draws both limit pickers. The host may not set both limits to none: if time was just set to
     * none, frags become 25; otherwise time becomes 300. For example, with time 300 and frags 0,
     * picking no time limit gives time 0 and frags 25.
     */
    private void handleLobbyLimits(MultiplayerSession session, boolean editable,
                                   float x, float y, float w, float h, float s) {
        var world = session.worldState;
        int t = drawLimitSelector("ltime", x, y, w, h, L("lobby.time_limit"),
                Scoreboard.TIME_OPTIONS, world.timeLimit, true, editable);
        int fr = drawLimitSelector("lfrags", x, y + h + 6 * s, w, h, L("lobby.frag_limit"),
                Scoreboard.FRAG_OPTIONS, world.killLimit, false, editable);
        if (editable && (t != world.timeLimit || fr != world.killLimit)) {
            if (t == 0 && fr == 0) {
                if (t != world.timeLimit) fr = 25;
                else t = 300;
            }
            // Limits are written to settings as well as the world, so the next lobby reuses them.
            game.settings.matchTime = t;
            world.timeLimit = t;
            game.settings.fragLimit = fr;
            world.killLimit = fr;
            session.clearSyncTimer();
        }
    }

    /**
     * Picker for a limit value. A value not in `options` is appended as an extra last entry so it
     * can still be shown. Labels: 0 means none; otherwise frags, whole minutes when the value
     * divides by 60 (300 gives 5), or else seconds (90).
     */
    private int drawLimitSelector(String id, float x, float y, float w, float h,
                                  String label, int[] options, int value, boolean isTime, boolean editable) {
        int match = -1;
        for (int i = 0; i < options.length; i++) if (options[i] == value) match = i;
        int n = options.length + (match < 0 ? 1 : 0);
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            int v = i < options.length ? options[i] : value;
            names[i] = v == 0 ? L("lobby.no_limit")
                    : !isTime ? L("lobby.frags", v)
                    : v % 60 == 0 ? L("lobby.min", v / 60) : L("lobby.sec", v);
        }
        int picked = menuUi.drawOptionPicker(id, x, y, w, h, label, names, match < 0 ? n - 1 : match, editable);
        // Picking the extra entry returns `value` unchanged.
        return picked < options.length ? options[picked] : value;
    }

    /**
     * The "flying over" card for the background world is hidden on the lobby, on settings and
     * under the password prompt.
     */
    private void renderFlyover(float s) {
        if (game.world == null || page == Page.LOBBY
                || page == Page.SETTINGS || pendingJoinIndex >= 0) return;
        WorldPreset arena = game.world.preset;
        float w = 420 * s;
        float h = 96 * s;
        float x = game.width - w - 60 * s;
        float y = game.height - h - 60 * s;
        // The card's opacity follows the music volume, so it disappears entirely at or below 0.01.
        float alpha = game.settings.musicVolume;
        if (alpha <= 0.01f) return;
        var g = game.canvas;
        g.fillRect(x, y, w, h, alpha);
        g.drawText(L("menu.flying_over"), x + 28 * s, y + 15 * s, 12 * s, 0xA39886, alpha, 1, 0.30f);
        String name = game.world.preset.getTitle();
        g.drawText(name, x + 28 * s, y + 33 * s,
                g.measureText(name, 27 * s, w - 56 * s, 1, 0.05f), 0xE6C68A, alpha, 0.05f);
        g.drawText(game.world.preset.getBlurb(), x + 28 * s, y + 67 * s,
                g.measureText(game.world.preset.getBlurb(), 14 * s, w - 56 * s, 1, 0.02f), 0xD2C8B6, alpha, 1, 0.02f);
    }

    /**
     * Pause menu over the dimmed game. Settings and loadout replace the button column, and each of
     * the three screens gets its own slide-in key.
     */
    void renderPause() {
        float s = game.height / 900.0f;
        menuUi.begin(s);
        var g = game.canvas;
        g.setDim(0.6f);
        drawHoverFade(inSettings ? "psettings" : inLoadout ? "ploadout" : "pause", s);
        if (inSettings) {
            renderSettings(s);
            return;
        }
        if (inLoadout) {
            renderLoadout(s);
            return;
        }
        float x = 80 * s;
        float titleY = 70 * s;
        // Buttons start 44·s below the logo, and each later button moves down by its height plus a
        // 10·s gap.
        float y = titleY + (TextLayouts.drawLogo(g, x + 10 * s, titleY, 70 * s, game.time, 1) + 44 * s);
        float w = 400 * s;
        float h = 54 * s;
        float smallGap = 10 * s;
        boolean host = game.isHost();
        boolean online = game.session != null;

        if (menuUi.drawTab("resume", x, y, w, h, L("pause.resume"), 0xE3AE55, true))
            game.runLater(game::resume);
        y += h + smallGap;
        if (menuUi.drawTab("psettings", x, y, w, h, L("common.settings"), 0xA8A49A, false))
            inSettings = true;
        y += h + smallGap;
        if (menuUi.drawTab("ploadout", x, y, w, h, L("loadout.button"), 0xE3AE55, false))
            inLoadout = true;
        y += h + smallGap;
        if (game.matchController.photoMode.canOpen()) {
            if (menuUi.drawTab("pphoto", x, y, w, h, L("photo.button"), 0x93CF5C, false))
                game.matchController.photoMode.open();
            y += h + smallGap;
        }
        if (game.extras.draw(menuUi, x, y, w, h)) y += h + smallGap;
        // Offline only: restart, relabelled while a training session is active.
        if (!online) {
            if (menuUi.drawTab("restart", x, y, w, h,
                    L(game.training != null && game.training.isActive() ? "tr.pause.restart" : "pause.new_world"),
                    0x93CF5C, false))
                game.runLater(game.actions::restartRound);
            y += h + smallGap;
        }
        if (host) {
            // The host's restart and to-lobby actions need a confirm; while armed, the label
            // changes to the "again" prompt.
            if (menuUi.drawTab("hrestart", x, y, w, h,
                    game.confirmKeys.isArmed("restart") ? L("esc.again") : L("pause.restart"),
                    0x93CF5C, false) && game.confirmKeys.confirm("restart"))
                game.runLater(game.actions::joinHostedWorld);
            y += h + smallGap;
            if (menuUi.drawTab("hlobby", x, y, w, h,
                    game.confirmKeys.isArmed("to_lobby") ? L("esc.again") : L("pause.to_lobby"),
                    0xF0B04A, false) && game.confirmKeys.confirm("to_lobby"))
                game.runLater(game.actions::stopHosting);
            y += h + smallGap;
        }
        if (menuUi.drawTab("leave", x, y, w, h,
                online ? host ? L("pause.end_game") : L("pause.leave_game") : L("common.main_menu"),
                0xD9573B, false)) {
            // Offline play leaves at once when no match is active or no wave has begun; otherwise
            // a confirm dialog with solo, host or client wording runs first.
            if (!online && (!game.match.isActive() || game.wave <= 0)) {
                game.runLater(game.actions::returnToMenu);
            } else {
                game.matchController.lobbyPanel.showConfirm(L("confirm.leave.title"),
                        L(!online ? "confirm.leave_solo" : host ? "confirm.leave_host" : "confirm.leave_mp"),
                        L("confirm.leave.yes"),
                        () -> game.runLater(game.actions::returnToMenu));
            }
        }
        game.pauseInfo.render(g, x, y + h + smallGap + 4 * s, w, s);
        String footer = game.texturePacks.hint();
        if (!footer.isEmpty())
            g.drawText(footer, 80 * s, game.height - 60 * s, 18 * s, 0xF0B04A, 1, 1, 0.02f);
        // The right-hand area starts 780·s from the window's right edge and is 720·s wide.
        float side = game.width - 780 * s;
        float top = 80 * s;
        float planeW = 720 * s;
        // The world's side panel takes priority, with the scoreboard below it when online. Offline
        // without side content, the controls list fills the area.
        if (game.world.sidePanel.hasContent()) {
            float hgt = Math.min(game.height - top - 60 * s, planeW * 0.8f);
            game.world.sidePanel.render(g, side, top, planeW, hgt, s, 1);
            if (online) renderScoreboard(side, top + hgt + 16 * s, planeW, s);
        } else if (online) {
            renderScoreboard(side, top, planeW, s);
        } else {
            renderSpectatorHud(side, top, planeW, s);
        }
        g.drawText("V" + VersionInfo.VERSION_STRING + "   " + game.world.preset.getTitle(),
                80 * s, game.height - 50 * s, 13 * s, 0xA39886, 1, 1, 0.25f);
    }

    /**
     * Pause scoreboard. Panel height is 120·s plus 46·s per row, counting the local row; with 3
     * remote players that gives 120 + 184 = 304·s.
     */
    private void renderScoreboard(float x, float y, float w, float s) {
        var session = game.session;
        float pw = w;
        float ph = 120 * s + (session.players.size() + 1) * 46 * s;
        menuUi.drawPanel(x, y, pw, ph, (game.pvpMode ? L("common.pvp") : L("common.coop"))
                + "  -  " + game.world.preset.getTitle());
        var g = game.canvas;
        float ry = y + 70 * s;
        g.drawText(L("pause.pilot"), x + 26 * s, ry, 13 * s, 0xA39886, 1, 1, 0.25f);
        g.drawTextRight(game.pvpMode ? L("pause.frags_deaths") : L("pause.deaths"),
                x + pw - 140 * s, ry, 13 * s, 0xA39886, 1, 1, 0.25f);
        ry += 26 * s;
        record Row(int id, String name, int kills, int deaths) {
        }
        var rows = new ArrayList<Row>();
        // The local player row comes first and uses the game's own kill and death counters.
        rows.add(new Row(game.localPlayerId(), L("pause.you", game.settings.playerName), game.kills, game.localDeaths));
        // Remote players show while alive; the hosting side (not remote) lists them even when
        // dead.
        for (var p : session.players.values())
            if (p.alive || !session.remote)
                rows.add(new Row(p.playerId, p.name, p.kills, p.deaths));
        for (var r : rows) {
            float nx = x + 26 * s;
            // Rank badges show only in pvp with a connected online service; the local row looks
            // its badge up by player name.
            if (game.pvpMode && game.online != null && session.isConnected()) {
                String who = r.id() == game.localPlayerId() ? game.settings.playerName : r.name();
                BadgeRenderer.drawBadge(g, nx + 10 * s, ry + 10 * s, 11 * s, game.online.tierOf(who), 1);
                nx += 28 * s;
            }
            g.drawText(r.name(), nx, ry, 20 * s,
                    r.id() == game.localPlayerId() ? 0xE3AE55 : 0xF0E7D4, 1, 1, 0.02f);
            g.drawTextRight(game.pvpMode ? r.kills() + "      " + r.deaths() : String.valueOf(r.deaths()),
                    x + pw - 140 * s, ry, 20 * s, 0xF0E7D4, 1, 1, 0.02f);
            // Kick and command toggles are host-only and skip the row with id 0.
            if (game.isHost() && r.id() != 0 && menuUi.drawSelectable("pkick" + r.id(),
                    x + pw - 110 * s, ry - 4 * s, 84 * s, 28 * s, L("common.kick"), 0xD9573B))
                game.runLater(() -> session.kickPlayerWith(r.id(), Localization.encodeTemplate("lobby.kicked")));
            if (game.isHost() && r.id() != 0 && session.gameMode == 3) {
                boolean hidden = session.hiddenIds.contains(r.id());
                if (menuUi.drawSelectable("pcmd" + r.id(), x + pw - 204 * s, ry - 4 * s, 84 * s, 28 * s,
                        hidden ? L("common.cmd_on") : L("common.cmd_off"),
                        hidden ? 0x93CF5C : 0xA8A49A)) {
                    if (hidden) session.hiddenIds.remove(r.id());
                    else session.hiddenIds.add(r.id());
                    session.clearSyncTimer();
                }
            }
            ry += 46 * s;
        }
        // A host that is not online shows the LAN addresses and port so others can join.
        if (game.isHost() && !session.isConnected()) {
            String lan = String.join("   ", MultiplayerSession.listLanHosts());
            String line = L("pause.join", lan, session.getPort());
            g.drawText(line, x + 26 * s, y + ph - 36 * s,
                    g.measureText(line, 14 * s, pw - 52 * s, 1, 0.05f), 0x93CF5C, 1, 1, 0.05f);
        }
    }

    private void renderSpectatorHud(float x, float y, float w, float s) {
        modalPanel.renderControls(x, y, w, s);
    }

    /**
     * Death and respawn overlay. Cutscene, loading screen, tutorial and chat overlays all suppress
     * it and return first.
     */
    void renderDeathScreen() {
        if (game.cutscene.isActive()) { game.cutscene.renderOverlay(); return; }
        if (game.loadingScreen.isVisible()) return;
        if (game.overlays.tutorial.isOpen()) return;
        if (game.social.lobby.chat.drawOverlay(game.canvas)) return;
        float s = game.height / 900.0f;
        menuUi.begin(s);
        var g = game.canvas;
        float cx = game.width / 2.0f;
        float cy = game.height / 2.0f;
        DeathCamera cam = game.deathCamera;
        // Fade-in amount. Solo play uses the camera's spawn fade. Multiplayer also ramps in from
        // 1.1 seconds of camera age over 0.4 seconds, so at age 1.3 it is at least 0.5. With the
        // death camera inactive it is 1.
        float a = game.session == null ? cam.getSpawnFade()
                : Math.max(cam.getSpawnFade(), KillFeed.clamp((cam.age - 1.1f) / 0.4f));
        if (!cam.active) a = 1.0f;
        // The vignette fades in over the camera's first third of a second.
        float vign = cam.active ? Math.min(1, cam.age * 3) : 0.0f;
        if (vign > 0) {
            float wv = game.height * 0.28f;
            g.fillGradient(0, 0, game.width, wv, 0x1A0804, 0.55f * vign, 0x1A0804, 0);
            g.fillGradient(0, game.height - wv, game.width, wv, 0x1A0804, 0, 0x1A0804, 0.60f * vign);
            g.gradientRight(0, 0, wv, game.height, 0x1A0804, 0.5f * vign, 0x1A0804, 0);
            g.gradientRight(game.width - wv, 0, wv, game.height, 0x1A0804, 0, 0x1A0804, 0.5f * vign);
        }
        // With the spawn timer below zero, the dim ramps from 0.3 seconds of age over 0.3 seconds.
        if (cam.active && cam.spawnTimer < 0) {
            game.canvas.setDim(KillFeed.clamp((cam.age - 0.3f) / 0.30f));
        }
        // Before any fade, multiplayer shows only the down or respawn-timer line at the bottom.
        if (a <= 0) {
            if (game.session != null) {
                g.drawTextCentered(game.match.isPlayerDown() ? L("run.down_wait")
                                : game.social.lobby.formatTime((int) Math.ceil(Math.max(0, game.respawnTimer))),
                        cx, game.height - 70 * s, 20 * s, 0xF0E7D4, 0.8f, 1, 0.2f);
            }
            menuUi.end();
            return;
        }
        var feed = game.hud.killFeed;
        feed.setCanvas(g, s);
        if (game.extras.respawning) {
            // The respawn overlay ramps in as `respawnTimer` falls below 2.0 over 0.35 seconds. At
            // a timer of 1.8, rv is 0.2 / 0.35 ≈ 0.57.
            float rv = KillFeed.clamp((2.0f - game.respawnTimer) / 0.35f);
            g.fillGradient(0, 0, game.width, game.height, 0x2A4468, 0.3f * rv, 0x14233A, 0.6f * rv);
            feed.drawTitleCard(L("pause.respawning"), "", cx, cy - 60 * s, 52 * s,
                    feed.elapsedSinceFrame(0), 0, 0xF0B04A, 1);
            g.drawTextCentered(
                    game.social.lobby.formatTime((int) Math.ceil(Math.max(0, game.respawnTimer))),
                    cx, cy + 20 * s, 24 * s, 0xF0E7D4, rv, 1, 0.2f);
            menuUi.end();
            return;
        }
        if (game.session != null) {
            g.fillGradient(0, 0, game.width, game.height, 0x8A2A10, 0.12f * a, 0x5A1408, 0.35f * a);
            // A pvp death by another player without `deathInfo` names the killer in the title;
            // every other case uses the plain title.
            String title = game.deathInfo == null && game.pvpMode && game.killerId >= 0
                    && game.killerId != game.localPlayerId()
                    ? L("dead.fragged_by", game.nameOf(game.killerId))
                    : L("dead.title");
            feed.drawTitleCard(title, "", cx, cy - 150 * s, 64 * s, feed.elapsedSinceFrame(0), 0, 0xD9573B, 1);
            g.drawTextCentered(game.match.isPlayerDown() ? L("run.down_wait")
                            : game.social.lobby.formatTime((int) Math.ceil(Math.max(0, game.respawnTimer))),
                    cx, cy - 40 * s, 28 * s, 0xF0E7D4, 1, 1, 0.2f);
            // Multiplayer shows the timer and kill card only, and returns before the solo stats
            // and buttons.
            renderKillCard(cx, cy + 150 * s, s, a);
            menuUi.end();
            return;
        }
        g.fillGradient(0, 0, game.width, game.height, 0x4A1A24, 0.35f * a, 0x14233A, 0.66f * a);
        // Once past half fade, a death hint may take the whole screen.
        if (a > 0.5f && game.overlays.deathHint.render(menuUi, s)) {
            menuUi.end();
            return;
        }
        feed.drawTitleCard(L("dead.title"), "", cx, cy - 215 * s, 84 * s, feed.elapsedSinceFrame(0), 0, 0xD9573B, 1);
        String[][] stats = {
                {L("dead.wave"), String.valueOf(game.wave)},
                {L("dead.score"), String.valueOf(game.score)},
                {L("dead.kills"), String.valueOf(game.kills)}
        };
        float col = 200 * s;
        var panelFade = KillFeed.easeOut(a);
        g.fillRect(cx - 330 * s, cy - 104 * s + 16 * s * (1 - panelFade), 660 * s, 118 * s, panelFade);
        for (int i = 0; i < stats.length; i++) {
            // The three stats are centred at cx − col, cx and cx + col.
            float sx = cx + (i - 1) * col;
            g.drawTextCentered(stats[i][1], sx, cy - 80 * s, 46 * s, 0xF0E7D4, a, 0.02f);
            g.drawTextCentered(stats[i][0], sx, cy - 20 * s, 14 * s, 0xA39886, a, 1, 0.30f);
        }
        float btnW = 300 * s;
        // Retry and main menu appear only after the fade passes 0.5.
        if (a > 0.5f) {
            if (menuUi.drawTab("retry", cx - btnW - 10 * s, cy + 40 * s, btnW, 56 * s,
                    L("dead.retry"), 0xE3AE55, true))
                game.runLater(game.actions::restartRound);
            if (menuUi.drawTab("dmenu", cx + 10 * s, cy + 40 * s, btnW, 56 * s,
                    L("common.main_menu"), 0xA8A49A, false))
                game.runLater(game.actions::returnToMenu);
        }
        var input = game.input;
        // 500 = gamepad confirm, 257 = enter
        KeyRenderer.drawKeyCaption(g, input.clickable ? 500 : 257,
                L("dead.enter"), cx, cy + 120 * s, 14 * s, 0xA39886, a);
        game.match.results.drawOverlay(cx, cy + 150 * s, s, a);
        // The kill card returns its bottom edge, and the death tip is placed right under it.
        float after = renderKillCard(cx, cy + 250 * s, s, a);
        DeathTips.renderDeathTip(game, cx, after, s, a);
        menuUi.end();
    }

    /**
     * Draws the "killed by" card and returns its bottom edge, or `top` unchanged when there is no
     * death info. It rises 26·s into place as the fade completes.
     */
    float renderKillCard(float cx, float top, float s, float a) {
        Game.DeathInfo info = game.deathInfo;
        if (info == null) return top;
        var g = game.canvas;
        float fade = KillFeed.easeOut(a);
        float y = top + 26 * s * (1 - fade);
        // A kill counts as by a player only when the killer id is set and is not the local player.
        boolean byPlayer = info.killerId() >= 0 && info.killerId() != game.localPlayerId();
        // `by` is the killer's name, the enemy or boss cause name, or empty for other causes; the
        // empty case selects the plain cause heading.
        String by = byPlayer ? info.killerName()
                : !EntityIcons.isEnemyCode(info.cause()) && !EntityIcons.isBossCode(info.cause()) ? ""
                : EntityIcons.causeName(info.cause());
        String cause = EntityIcons.causeName(info.cause());
        float cardW = 520 * s;
        // Card height: 172·s for a player kill in pvp, 128·s for a player kill otherwise, 90·s for
        // an enemy or boss, and 80·s when only a cause is shown.
        float cardH = byPlayer ? (game.pvpMode ? 172 : 128) * s : by.isEmpty() ? 80 * s : 90 * s;
        float cardX = cx - cardW / 2.0f;
        g.gradientRight(cardX, y, cardW * 0.5f, cardH, 0x14233A, 0, 0x14233A, 0.66f * fade);
        g.gradientRight(cardX + cardW * 0.5f, y, cardW * 0.5f, cardH, 0x14233A, 0.66f * fade, 0x14233A, 0);
        g.fillBar(cx - cardW * 0.3f * fade, y, cardW * 0.6f * fade, 2 * s, 0xD9573B, 0.9f * fade);
        float rowY = y + 14 * s;
        g.drawTextCentered(L(by.isEmpty() ? "dead.cause" : "dead.killed_by"), cx, rowY,
                13 * s, 0xA39886, fade, 1, 0.35f);
        rowY += 22 * s;
        // Enemy and boss kills show just an icon and name in the cause colour, then return.
        if (!byPlayer && !by.isEmpty()) {
            int color = EntityIcons.causeColor(info.cause());
            float nameW = g.measureText(by, 34 * s, 1, 0.03f);
            float iconSize = 30 * s;
            float startX = cx - (nameW + iconSize + 14 * s) / 2.0f;
            EntityIcons.drawCauseIcon(g, info.cause(), startX + iconSize / 2.0f, rowY + 17 * s,
                    iconSize, color, fade);
            g.drawText(by, startX + iconSize + 14 * s, rowY, 34 * s, color, fade, 0.03f);
            return y + cardH;
        }
        // A player killer's name uses their colour, with their hero's name beneath it.
        if (!by.isEmpty()) {
            int color = info.color();
            g.drawTextCentered(by, cx, rowY, 34 * s, color, fade, 0.03f);
            rowY += 42 * s;
            if (byPlayer) {
                g.drawTextCentered(L(Hero.fromIndex(info.heroIndex()).getKey() + ".name"),
                        cx, rowY - 4 * s, 13 * s, color, 0.8f * fade, 1, 0.30f);
                rowY += 16 * s;
            }
        }
        float iconW = 26 * s;
        float iconH = EntityIcons.iconScale(info.cause(), iconW);
        float fh = 20 * s;
        // Distance shows only for player kills beyond 0.5 units, rounded.
        String dist = byPlayer && info.distance() > 0.5f
                ? L("dead.distance", Math.round(info.distance())) : "";
        float wCause = g.measureText(cause, fh, 1, 0.08f);
        float wDist = dist.isEmpty() ? 0 : g.measureText(dist, 16 * s, 1, 0.10f) + 26 * s;
        float wHeadBox = info.headshot() ? 30 * s : 0;
        // Total width of icon, gap, cause, headshot mark and distance, used to centre the whole
        // line on cx.
        float parts = iconH + 14 * s + wCause + wDist + wHeadBox;
        float ox = cx - parts / 2.0f;
        float dy = rowY + 6 * s;
        EntityIcons.drawCauseIcon(g, info.cause(), ox + iconH / 2.0f, dy + fh * 0.45f,
                iconW, EntityIcons.causeColor(info.cause()), fade);
        float tx = ox + (iconH + 14 * s);
        g.drawText(cause, tx, dy, fh, 0xF0E7D4, fade, 1, 0.08f);
        tx += wCause;
        if (info.headshot()) {
            EntityIcons.drawTargetIcon(g, tx + 18 * s, dy + fh * 0.45f, 7 * s, 0xFFD070, fade);
            tx += wHeadBox;
        }
        if (!dist.isEmpty())
            g.drawText(dist, tx + 26 * s, dy + 2 * s, 16 * s, 0xA39886, fade, 1, 0.10f);
        if (byPlayer && game.pvpMode) {
            float barW = 160 * s;
            float bx = cx - barW / 2.0f;
            float byy = dy + 34 * s;
            // Killer health is clamped to 0..1 of 100 and coloured by band: above 0.5, above 0.25,
            // or lower.
            float frac = Math.max(0, Math.min(1, info.killerHealth() / 100.0f));
            g.fillBar(bx, byy, barW, 5 * s, 0, 0.45f * fade);
            g.fillBar(bx, byy, barW * frac * fade, 5 * s,
                    frac > 0.5f ? 0x8DFF5A : frac > 0.25f ? 0xFFD050 : 0xFF5A3A, fade);
            g.drawTextCentered(L("dead.killer_hp", Math.round(info.killerHealth())),
                    cx, byy + 9 * s, 12 * s, 0xA39886, fade, 1, 0.2f);
        }
        return y + cardH;
    }


    // Asked by the HUD and the in-game systems

    /**
     * Free play (the continue entry's and the campaign map's choice): the chosen arena's world
     * (the launch's level when none is chosen), a fresh run, and into the game.
     */
    void freePlay() {
        // A chosen arena (≥ 0) overrides the launch level; otherwise the launch's level stays.
        if (game.settings.arena >= 0) game.launchOptions.levelId = game.settings.arena;
        game.actions.rejoinLastWorld();
        game.match.startRun();
        page = Page.MAIN;
        selectedField = -1;
        game.resumePlay();
        game.setFocused(true);
    }

    /** The menu is drawn over the world: the main menu or the pause menu (a dead player's spectator view is no menu). */
    boolean isOpen() {
        // Only the menu and paused states count as open.
        return game.state == Game.GameState.MENU || game.state == Game.GameState.PAUSED;
    }

    // The names the drivers and the cutscene call the menus by (game.screens, game.ui)

    /** One step back, as the back key does. */
    void dismiss() {
        // The result of `handleBack` is dropped, so callers cannot tell whether the step was
        // consumed.
        handleBack();
    }

    /** Closes the pause menu (resumes play) when it is open. */
    void closePauseMenu() {
        game.pauseMenu.close();
    }

    /** A modal dialog holds the menus. */
    boolean isBusy() {
        return hasModal();
    }

    /** The page shown, as its number (0 the main page). */
    int screenState() {
        // Depends on the `Page` declaration order.
        return page.ordinal();
    }

    // The results' bonus bar (VictoryScreen)
    final BonusBar bonusBar = new BonusBar();

    /** The day's first match bonus (the lobby server's profile: lastBonus xp) as a bar across the results' columns. */
    final class BonusBar {
        /** Where the bar last drawn ends (the rank panel goes below it). */
        float barHeight;

        /** Draws the bar when the last match earned a bonus; false (nothing drawn) otherwise. */
        boolean drawBar(WidgetRenderer ui, float x, float y, float width, float scale) {
            // Requires `game.online` to exist. Nothing is drawn without a profile, a positive
            // bonus and a non-null label.
            org.example.game.Profile profile = game.online.profile;
            if (profile == null || profile.lastBonus <= 0 || game.online.label() == null) return false;
            float height = 64f * scale;
            game.canvas.fillPanel(x, y, width, height, 1f);
            String text = Localization.translate("banner.bonus", profile.lastBonus);
            game.canvas.drawTextCentered(text, x + width / 2f, WidgetRenderer.centerTextY(y, height, 26f * scale), 26f * scale, 0xFFE08A, 1f, 1, 0.1f);
            // Records the bar's bottom plus a 22·scale gap, where the rank panel starts.
            barHeight = y + height + 22f * scale;
            return true;
        }
    }

    // The run's ways out of a finished run (RunManager schedules them)

    /** The host ends the round and brings the session back to its lobby. */
    void toLobby() {
        // Stops hosting to end the run and return the session to its lobby.
        game.actions.stopHosting();
    }

    /** Leaves the world of a solo run for the main menu. */
    void toTitle() {
        game.actions.returnToMenu();
        // Sets `page` after leaving, so the menu reopens on the main page and not the page the run
        // started from.
        page = Page.MAIN;
    }
}
