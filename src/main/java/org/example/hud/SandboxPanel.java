/*
 * Draws and runs the sandbox panel, which is a tabbed overlay. The open and closed state is driven
 * by the game's pause counter. updatePause and resume flip the paused flag and move focus and
 * world pause on the shared Game. While the panel is open and the game is PLAYING, render lays out
 * the frame and the tab strip on a WidgetRenderer, then hands the area below to one tab builder.
 * Each builder draws its widgets and writes toggles and pickers straight back into Sandbox fields
 * each frame. Button presses are queued through game.runLater.
 */
package org.example.hud;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.example.Localization;
import org.example.render.Canvas;
import org.example.terrain.Layout;

/**
 * The sandbox panel: six tabs of switches and of spawn, event, arsenal, world and
 * media actions. Opening it takes the focus from the game; closing gives it back.
 */
final class SandboxPanel {

    /**
     * Tab order here is the index order that render's switch dispatches on. Index 4 has no case of
     * its own and falls to the default branch.
     */
    static final String[] TAB_NAMES = {"switches", "spawn", "events", "arsenal", "world", "media"};

    private final Sandbox sandbox;
    private final Game game;
    /**
     * Created on the first render that gets past the guard, then reused for every later frame.
     */
    private WidgetRenderer panel;

    /** Panel is up. */
    boolean paused;
    /**
     * Index into TAB_NAMES. It starts at 0, the switches tab, and only changes when a tab button
     * is clicked.
     */
    int tab;
    /** Pause tick seen when the panel was last closed, so the same pause does not reopen it. */
    private int lastTick = -1;

    /**
     * The Game reference is copied once at construction, so the panel keeps talking to the game
     * the sandbox held at that moment.
     */
    SandboxPanel(Sandbox sandbox) {
        this.sandbox = sandbox;
        this.game = sandbox.game;
    }

    /** Closes the panel if it is open, otherwise opens it on a pause it has not seen yet. */
    void updatePause() {
        // A call while open always closes, so the same entry point acts as a toggle. Opening needs
        // a pauseTick that differs from the one stored at the last close.
        if (paused) {
            resume();
        } else if (game.pauseTick != lastTick) {
            // Focus is dropped before the world is paused, so the cursor is freed for the panel.
            paused = true;                          // a genuine pause just happened
            game.setFocused(false);
            game.pauseWorld();
        }
    }

    /** Close the panel (no-op if it isn't open). */
    void resume() {
        // The guard keeps lastTick unchanged when nothing is open. A stray call therefore cannot
        // swallow a pause the panel has not yet shown.
        if (!paused) return;
        paused = false;
        // Storing the current pauseTick is what stops updatePause from reopening on the same pause
        // that was just closed.
        lastTick = game.pauseTick;
        // Focus is only handed back while playing. In any other state the game keeps its own focus
        // handling.
        if (game.state == Game.GameState.PLAYING) {
            game.setFocused(true);
        }
    }

    /** Esc or the dev panel binding closes it. */
    void closeOnKey() {
        // Either key closes the panel. Opening is left to updatePause.
        if (game.input.isPressed(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE)
                || game.input.isActionPressed(KeyBinding.DEV_PANEL)) {
            resume();
        }
    }

    /**
     * Shorthand for Localization.translate, with the arguments passed through for keys that take
     * placeholders.
     */
    private static String tr(String key, Object... args) {
        return Localization.translate(key, args);
    }

    // ---------- rendering ----------

    void render() {
        // Nothing is drawn, not even the frame, unless the panel is open and the game is in
        // PLAYING.
        if (!paused || game.state != Game.GameState.PLAYING) return;
        if (panel == null) panel = new WidgetRenderer(game);

        // Layout is designed for a 900-pixel-tall screen. For example, 1080 high gives s = 1.2,
        // and every size below is multiplied by it.
        float s = game.height / 900f;
        panel.begin(s);

        Canvas c = game.canvas;
        // The panel is 620 design units wide but never more than half the screen. At 1920x1080,
        // 620*1.2 = 744 beats 960, so w = 744 and x = 1920 - 744 - 24 = 1152, hugging the right
        // edge.
        float w = Math.min(620f * s, game.width * 0.5f);
        float h = game.height - 40f * s;
        float x = game.width - w - 20f * s;
        float y = 20f * s;
        panel.drawPanel(x, y, w, h, tr("sandbox.panel.title"));
        KeyRenderer.drawFormattedRightAligned(c, game.input,
                Localization.lookupFormatted("sandbox.panel.close"),
                x + w - 32f * s, y + 28f * s, 13f * s, 0x7A5418, 1f, 1, 0.1f, false);

        float pad = 28f * s;
        float tabTop = y + 72f * s;
        float tabH = 30f * s;
        // Six equal tabs share the inner width minus five 6-unit gaps. With s = 1.2 and w = 744:
        // (744 - 67.2 - 36) / 6 = 106.8 wide each.
        float tabW = (w - 2 * pad - (TAB_NAMES.length - 1) * 6f * s) / TAB_NAMES.length;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            float tx = x + pad + i * (tabW + 6f * s);
            // The gold underline is drawn under the active tab before its button, so it sits just
            // below the button's bottom edge.
            if (i == tab) c.fillRect(tx, tabTop + tabH + 2f * s, tabW, 3f * s, 0xC9A14E, 1f);
            if (panel.drawSelectable("sbtab" + i, tx, tabTop, tabW, tabH,
                    tr("sandbox.tab." + TAB_NAMES[i]),
                    i == tab ? 0x2C6AD0 : 0x8A7A60)) {
                // Clicking only changes tab here. The new tab's content is built under the new
                // index in this same frame.
                tab = i;
            }
        }

        float cx = x + pad;
        float cy = tabTop + tabH + 18f * s;
        float cw = w - 2 * pad;
        // Tab content starts at cx, cy and is cw wide. Each builder works out its own vertical
        // flow from there.
        switch (tab) {
            case 0 -> buildActionsTab(cx, cy, cw, s);
            case 1 -> buildSpawnTab(cx, cy, cw, s);
            case 2 -> buildCommandsTab(cx, cy, cw, s);
            case 3 -> buildArsenalTab(cx, cy, cw, s);
            // The media tab is drawn by game.showcase, which gets this panel and the renderer to
            // draw into.
            case 5 -> game.showcase.drawPanel(this, panel, cx, cy, cw, s);
            default -> buildHeroTab(cx, cy, cw, s);
        }
        // begin and end bracket all widget calls for the frame, so every builder must draw between
        // them.
        panel.end();
    }

    // ---------- layout helpers ----------

    /** A grid of color-coded choice buttons; returns the y under it. */
    private float drawChoiceRow(String idPrefix, float x, float y, float w, float s, int perRow,
                                String[] labels, int[] colors, IntConsumer onPick) {
        // Button width splits w into perRow columns after gaps. With w = 300, s = 1, perRow = 3,
        // each button is (300 - 10) / 3 ≈ 96.7 wide.
        float gap = 5f * s;
        float bw = (w - gap * (perRow - 1)) / perRow;
        float bh = 25f * s;
        for (int i = 0; i < labels.length; i++) {
            float bx = x + (i % perRow) * (bw + gap);
            float by = y + (i / perRow) * (bh + gap);
            // A final copy of the loop index is needed for the lambda to capture.
            final int idx = i;
            if (panel.drawSelectable(idPrefix + i, bx, by, bw, bh, labels[i],
                    colors == null ? 0x6A5A40 : colors[i])) {
                // The picked action is queued on the game instead of run while widgets are still
                // being drawn.
                game.runLater(() -> onPick.accept(idx));
            }
        }
        // Ceiling division. For example, 7 labels at 3 per row gives (7 + 2) / 3 = 3 rows, and 6
        // labels give 2.
        int rows = (labels.length + perRow - 1) / perRow;
        // The returned y lets callers chain rows and headers: each row ends one full button pitch
        // per row plus a 4-unit margin lower.
        return y + rows * (bh + gap) + 4f * s;
    }

    private float drawSectionHeader(String key, float x, float y, float w, float s) {
        panel.drawLabelRow(tr(key), x, y, w);
        return y + 24f * s;
    }

    /** Whether the sandbox may change the world here; otherwise tabs show the host-only notice. */
    private boolean isMultiplayer() {
        // The name stands as written, but the value is sandbox.isAuthority(). Every check of it in
        // this panel gates the world-changing controls.
        return sandbox.isAuthority();
    }

    private boolean hasNoWorld() {
        return game.session == null;
    }

    /** Shows the host-only notice and reports whether the tab has to stop here. */
    private boolean addHostOnlyNotice(float x, float y, float s) {
        // With authority nothing is drawn and the caller goes on. Without it the notice text is
        // drawn and true tells the caller to return.
        if (isMultiplayer()) return false;
        game.canvas.drawText(tr("sandbox.panel.hostonly"),
                x, y + 6f * s, 15f * s, 0x7A5418, 1f, 1, 0.04f);
        return true;
    }

    // ---------- tabs ----------

    private void buildActionsTab(float x, float y, float w, float s) {
        // Two columns of toggles with a 12-unit gap. Each row is 34 units tall, of which the
        // button takes 30.
        float bw = (w - 12f * s) / 2f;
        float bh = 34f * s;
        // the last three switches are only offered with authority over the world
        String[] allToggles = {"god", "ammo", "cooldowns", "fly", "hitboxes", "nav", "ai",
                               "perf", "labels", "numbers", "freeze", "waves", "hel"};
        // Without authority the last three switches (freeze, waves, hel) are not drawn, so
        // nToggles is 10 instead of 13.
        int nToggles = isMultiplayer() ? allToggles.length : allToggles.length - 3;
        // vals always holds all 13 current values. Entries 10 to 12 keep their existing values
        // when they are not drawn, and they are only written back under authority.
        boolean[] vals = {sandbox.godMode, sandbox.infiniteAmmo, sandbox.noCooldowns, sandbox.noClip, sandbox.hitboxes,
                          sandbox.nav, sandbox.aiEnabled, sandbox.perf, sandbox.labels, sandbox.numbers,
                          sandbox.freeze, sandbox.wavesOn, sandbox.hel};
        for (int i = 0; i < nToggles; i++) {
            float bx = x + (i % 2) * (bw + 12f * s);
            float by = y + (i / 2) * bh;
            vals[i] = panel.drawToggle("sbsw" + allToggles[i], bx, by, bw, bh - 4f * s,
                    tr("sandbox.sw." + allToggles[i]), vals[i]);
        }
        // The fly flag is read before vals overwrites it, so the switch from flying to walking can
        // be detected below.
        boolean wasFlying = sandbox.noClip;
        sandbox.godMode = vals[0];
        sandbox.infiniteAmmo = vals[1];
        sandbox.noCooldowns = vals[2];
        sandbox.noClip = vals[3];
        sandbox.hitboxes = vals[4];
        sandbox.nav = vals[5];
        sandbox.aiEnabled = vals[6];
        sandbox.perf = vals[7];
        sandbox.labels = vals[8];
        sandbox.numbers = vals[9];
        if (isMultiplayer()) {
            sandbox.freeze = vals[10];
            // switching waves on is an action run on the game, not just a flag
            if (vals[11] && !sandbox.wavesOn) game.runLater(sandbox::enableWaves);
            else sandbox.wavesOn = vals[11];
            sandbox.hel = vals[12];
        }
        // Leaving fly mode clears the player's velocity, so no speed built up while flying carries
        // over.
        if (wasFlying && !sandbox.noClip) game.player.velocity.zero();

        // Rows used are the ceiling of nToggles / 2: 13 toggles take 7 rows and 10 take 5,
        // followed by a 6-unit gap.
        float ty = y + ((nToggles + 1) / 2) * bh + 6f * s;
        // The game speed picker only appears when there is no session.
        if (hasNoWorld()) {
            String[] speeds = new String[Sandbox.speedSteps.length];
            for (int i = 0; i < speeds.length; i++) {
                // Each step is labelled through formatFloat, so a step of 2.0 reads "x2" and 0.5
                // reads "x0.5".
                speeds[i] = "x" + formatFloat(Sandbox.speedSteps[i]);
            }
            sandbox.speedIndex = panel.drawOptionPicker("sbtime", x, ty, w, 34f * s,
                    tr("sandbox.sw.time"), speeds, sandbox.speedIndex, true);
            ty += 44f * s;
        }

        ty = drawSectionHeader("sandbox.head.actions", x, ty, w, s);
        String[] actLabels = {tr("sandbox.act.heal"), tr("sandbox.act.ult"),
                tr("sandbox.act.die"),
                tr("sandbox.act.hub"), tr("sandbox.act.clear"),
                tr("sandbox.act.reset")};
        int[] actColors = {0x3A9A4A, 0x9A6AFF, 0xD9573B, 0x2C6AD0, 0xE07A2A, 0xD9573B};
        // Actions are cut by taking a prefix. With no session all six show, with authority the
        // first five, otherwise only heal, ult, die and hub. Because the prefix keeps its indices,
        // the switch below still matches the labels.
        int actionCount = hasNoWorld() ? 6 : (isMultiplayer() ? 5 : 4);
        String[] visibleActs = Arrays.copyOf(actLabels, actionCount);
        int[] visibleColors = Arrays.copyOf(actColors, actionCount);
        ty = drawChoiceRow("sbact", x, ty, w, s, 3, visibleActs,
                visibleColors, i -> {
                    switch (i) {
                        // Heal refills both the player's health and game.stamina, which is set to
                        // 1.
                        case 0 -> { game.player.health = game.player.maxHealth; game.stamina = 1f; }
                        case 1 -> game.ultimate.charge = 100f;
                        case 2 -> sandbox.devDeath();
                        case 3 -> sandbox.loadZone(Layout.Section.HUB);
                        case 4 -> sandbox.clearArea();
                        default -> sandbox.resetFlags();
                    }
                });

        ty = drawSectionHeader("sandbox.head.pb", x, ty, w, s);
        // With a session only the first label is passed. The colors array can stay two long
        // because drawChoiceRow indexes colors by label index.
        drawChoiceRow("sbpb", x, ty, w, s, 2,
                hasNoWorld() ? new String[]{tr("sandbox.pb.toast"), tr("sandbox.pb.photo")}
                        : new String[]{tr("sandbox.pb.toast")},
                new int[]{0xC8A040, 0x2C9AC0}, i -> game.matchController.photoMode.show(i));
    }

    private void buildSpawnTab(float x, float y, float w, float s) {
        if (addHostOnlyNotice(x, y, s)) return;
        String[] counts = {"1", "3", "5", "10"};
        int[] countVals = {1, 3, 5, 10};
        int ci = 0;
        // The picker starts on the entry equal to spawnCount. If none matches, index 0 ("1") is
        // shown, and the returned index is written back as the new count.
        for (int i = 0; i < countVals.length; i++) if (countVals[i] == sandbox.spawnCount) ci = i;
        int ni = panel.drawOptionPicker("sbcount", x, y, w, 34f * s, tr("sandbox.spawn.count"), counts, ci, true);
        sandbox.spawnCount = countVals[ni];

        float ty = y + 44f * s;
        ty = drawSectionHeader("sandbox.head.enemies", x, ty, w, s);
        // Enemy buttons follow the enum order of Enemy.Type, three per row, each in its type's
        // color.
        Enemy.Type[] types = Enemy.Type.values();
        String[] names = new String[types.length];
        int[] tc = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = tr("enemy." + types[i].name().toLowerCase(Locale.ROOT));
            tc[i] = types[i].color;
        }
        ty = drawChoiceRow("sben", x, ty, w, s, 3, names, tc,
                i -> sandbox.spawnEnemies(types[i]));

        ty = drawSectionHeader("sandbox.head.bosses", x, ty, w, s);
        BossController.BossType[] bosses = BossController.BossType.values();
        // Three extra buttons follow the boss types in the same row, so indices from bosses.length
        // upward are the control actions.
        String[] bnames = new String[bosses.length + 3];
        int[] bc = new int[bnames.length];
        for (int i = 0; i < bosses.length; i++) {
            bnames[i] = tr(bosses[i].getNameKey());
            bc[i] = bosses[i].color;
        }
        bnames[bosses.length] = tr("sandbox.boss.stagger");
        bnames[bosses.length + 1] = tr("sandbox.boss.finisher");
        bnames[bosses.length + 2] = tr("sandbox.boss.kill");
        bc[bosses.length] = 0xFFB030;
        bc[bosses.length + 1] = 0xFFD040;
        bc[bosses.length + 2] = 0xD9573B;
        ty = drawChoiceRow("sbboss", x, ty, w, s, 4, bnames, bc, i -> {
            // Indices below bosses.length spawn that boss. The next index skips the intro, and the
            // two after it call finishBoss.
            if (i < bosses.length) sandbox.spawnBoss(bosses[i]);
            else if (i == bosses.length) sandbox.skipBossIntro();
            else if (i == bosses.length + 1) sandbox.finishBoss();
            else sandbox.finishBoss();
        });

        ty = drawSectionHeader("sandbox.head.waves", x, ty, w, s);
        String[] wl = {tr("sandbox.wave.start"), tr("sandbox.wave.stop"), tr("sandbox.wave.skip")};
        int[] wc = {0x3A9A4A, 0xD9573B, 0xF0B04A};
        ty = drawChoiceRow("sbwave", x, ty, w, s, 3, wl, wc, i -> {
            // Start goes through enableWaves, stop only clears the flag, and skip adds 5 to
            // game.wave and logs the new number.
            if (i == 0) sandbox.enableWaves();
            else if (i == 1) sandbox.wavesOn = false;
            else { game.wave += 5; Sandbox.log("wave now " + game.wave); }
        });

        ty = drawSectionHeader("sandbox.head.pickups", x, ty, w, s);
        String[] pl = {tr("sandbox.pickup.health"), tr("sandbox.pickup.ammo"),
                tr("sandbox.silver", 100), tr("sandbox.silver", 1000)};
        int[] plc = {0x3A9A4A, 0xE0B050, 0xD8E0E8, 0xD8E0E8};
        drawChoiceRow("sbpick", x, ty, w, s, 4, pl, plc, i -> {
            // Indices 0 and 1 spawn a chest, with true for the health one. Indices 2 and 3 give a
            // 100 or 1000 item slot.
            if (i < 2) sandbox.spawnChest(i == 0);
            else sandbox.giveItemSlot(i == 2 ? 100 : 1000);
        });

        String hint = tr("sandbox.spawn.hint");
        // The hint is placed 58 units above the screen bottom, not below the last row, so it stays
        // in place however tall the tab grows.
        game.canvas.drawText(hint, x, game.height - 58f * s, 13f * s, 0x7A5418, 1f, 1, 0.04f);
    }

    private void buildCommandsTab(float x, float y, float w, float s) {
        // without authority only the typed commands are offered, followed by the host-only notice
        if (!isMultiplayer()) {
            ModifierManager.Modifier[] all = ModifierManager.Modifier.values();
            String[] cmds = new String[all.length];
            for (int i = 0; i < all.length; i++) cmds[i] = "/" + all[i].name;
            float ty = drawSectionHeader("sandbox.head.commands", x, y, w, s);
            addHostOnlyNotice(x, drawChoiceRow("sbcmd", x, ty, w, s, 4, cmds, null,
                    i -> game.modifiers.handleCommand(game.localPlayerId(), game.settings.playerName, "/" + all[i].name)), s);
            return;
        }

        float ty = drawSectionHeader("sandbox.head.ragnarok", x, y, w, s);
        Hitches.RagnarokPhase[] phases = Hitches.RagnarokPhase.values();
        String[] pn = new String[phases.length];
        // Labels come from each phase's key with ".title" added, translated. The button index maps
        // straight back to the enum value.
        for (int i = 0; i < phases.length; i++) pn[i] = tr(phases[i].key() + ".title");
        ty = drawChoiceRow("sbrag", x, ty, w, s, 2, pn, null,
                i -> sandbox.castRagnarok(phases[i]));

        ty = drawSectionHeader("sandbox.head.omens", x, ty, w, s);
        OmenController.OmenType[] ot = OmenController.OmenType.values();
        String[] on = new String[ot.length];
        int[] oc = new int[ot.length];
        for (int i = 0; i < ot.length; i++) {
            on[i] = tr(ot[i].key() + ".title");
            // Good omens are drawn gold and the rest red.
            oc[i] = ot[i].good ? 0xFFC040 : 0xD9573B;
        }
        ty = drawChoiceRow("sbomen", x, ty, w, s, 2, on, oc, i -> sandbox.castOmen(ot[i]));

        ty = drawSectionHeader("sandbox.head.commands", x, ty, w, s);
        ModifierManager.Modifier[] mods = ModifierManager.Modifier.values();
        String[] cn = new String[mods.length];
        for (int i = 0; i < mods.length; i++) cn[i] = "/" + mods[i].name;
        // Each command is sent as the local player would type it: the local id, the configured
        // player name, and "/" plus the modifier's name.
        ty = drawChoiceRow("sbcmd", x, ty, w, s, 4, cn, null, i -> game.modifiers.handleCommand(game.localPlayerId(), game.settings.playerName, "/" + mods[i].name));

        ty = drawSectionHeader("sandbox.head.end", x, ty, w, s);
        String[] el = {tr("sandbox.end.ragnarok"), tr("sandbox.end.omen"), tr("sandbox.end.commands")};
        int[] ec = {0xD9573B, 0xD9573B, 0xD9573B};
        ty = drawChoiceRow("sbend", x, ty, w, s, 3, el, ec, i -> {
            // Ending ragnarok and clearing omens both need a gameSession, and ragnarok must be
            // active to be stopped. Otherwise the press does nothing.
            if (i == 0 && game.gameSession != null && game.gameSession.ragnarok.isActive()) game.gameSession.ragnarok.stop();
            else if (i == 1 && game.gameSession != null) game.gameSession.omens.clear();
            else if (i == 2) game.modifiers.deactivateAll();
        });
        game.canvas.drawText(tr("sandbox.events.hint"), x, ty + 4f * s, 13f * s, 0x7A5418, 1f, 1, 0.04f);
    }

    private void buildArsenalTab(float x, float y, float w, float s) {
        if (addHostOnlyNotice(x, y, s)) return;
        String[] tiers = {"I", "II", "III", "IV"};
        // weaponLevel runs from 1 to 4, and the picker works on 0 to 3, hence the minus one here
        // and the plus one below.
        int ti = panel.drawOptionPicker("sbtier", x, y, w, 34f * s, tr("sandbox.arsenal.tier"), tiers,
                sandbox.weaponLevel - 1, true);
        sandbox.weaponLevel = ti + 1;

        float ty = y + 44f * s;
        ty = drawSectionHeader("sandbox.head.weapons", x, ty, w, s);
        Game.Weapon[] weapons = Game.Weapon.values();
        String[] wn = new String[weapons.length];
        int[] wc = new int[weapons.length];
        for (int i = 0; i < weapons.length; i++) {
            wn[i] = weapons[i].displayName();
            wc[i] = weapons[i].color;
        }
        ty = drawChoiceRow("sbwpn", x, ty, w, s, 3, wn, wc,
                i -> sandbox.giveWeapon(weapons[i]));

        ty = drawSectionHeader("sandbox.head.items", x, ty, w, s);
        // Item buttons follow Item.ALL order and are colored by each item's rarity through
        // RARITY_COLOR.
        String[] an = new String[Item.ALL.length];
        int[] ac = new int[an.length];
        for (int i = 0; i < an.length; i++) {
            an[i] = Item.ALL[i].displayName();
            ac[i] = Item.RARITY_COLOR[Item.ALL[i].rarity];
        }
        ty = drawChoiceRow("sbitem", x, ty, w, s, 4, an, ac,
                i -> sandbox.giveItem(Item.ALL[i]));

        ty = drawSectionHeader("sandbox.head.gifts", x, ty, w, s);
        String[] dn = new String[GiftType.ALL.length];
        int[] dc = new int[dn.length];
        for (int i = 0; i < dn.length; i++) {
            dn[i] = GiftType.ALL[i].getName();
            dc[i] = GiftType.ALL[i].color;
        }
        drawChoiceRow("sbgift", x, ty, w, s, 4, dn, dc,
                i -> sandbox.addPerk(GiftType.ALL[i]));
    }

    private void buildHeroTab(float x, float y, float w, float s) {
        float ty = drawSectionHeader("sandbox.head.hero", x, y, w, s);
        String[] hn = new String[Hero.ALL.length];
        int[] hc = new int[hn.length];
        for (int i = 0; i < hn.length; i++) {
            // Labels and colors come from Hero.DISPLAY. Equipping passes that entry's own ordinal,
            // so display order can differ from enum order.
            hn[i] = Hero.DISPLAY[i].displayName();
            hc[i] = Hero.DISPLAY[i].color;
        }
        ty = drawChoiceRow("sbhero", x, ty, w, s, 4, hn, hc,
                i -> sandbox.equipSlot(Hero.DISPLAY[i].ordinal()));

        // the skin picker operates on whatever hero is currently equipped
        Hero cur = game.currentHero();
        String[] skins = new String[4];
        for (int i = 0; i < skins.length; i++) {
            // Slot 0 of the skin picker shows the hero's own name, and slots 1 to 3 show named
            // skins.
            skins[i] = i == 0 ? cur.displayName() : SkinDraw.skinName(cur, i);
        }
        // The stored skin index is clamped into 0 to 3, so an out-of-range setting still shows a
        // valid entry.
        int si = Math.clamp(game.settings.getSkin(cur.ordinal()), 0, skins.length - 1);
        int ni = panel.drawOptionPicker("sbskin", x, ty, w, 34f * s, tr("sandbox.world.skin"), skins, si, true);
        // setVariant runs only when the picker returns a different index, not on every frame.
        if (ni != si) sandbox.setVariant(ni);
        ty += 40f * s;
        ty = drawChoiceRow("sbult", x, ty, w, s, 1, new String[]{tr("sandbox.act.fireult")},
                new int[]{cur.color}, i -> sandbox.fillSpecial());
        String[] emoteNames = new String[4];
        for (int i = 0; i < emoteNames.length; i++) {
            emoteNames[i] = EmoteWheel.emoteLabel(cur, i);
        }
        ty = drawChoiceRow("sbemote", x, ty, w, s, 4, emoteNames, null, i -> {
            // Emotes are switched on before the emote starts.
            game.emotesEnabled = true;
            game.emoteWheel.startEmote(i);
        });

        // The rune section is only shown with authority.
        if (isMultiplayer()) {
            ty = drawSectionHeader("sandbox.head.runes", x, ty, w, s);
            RuneManager.RuneType[] rt = RuneManager.RuneType.values();
            String[] rn = new String[rt.length];
            int[] rc = new int[rt.length];
            for (int i = 0; i < rt.length; i++) {
                rn[i] = rt[i].displayName();
                rc[i] = rt[i].color;
            }
            ty = drawChoiceRow("sbrune", x, ty, w, s, 3, rn, rc,
                    i -> sandbox.grantRune(rt[i]));
        }

        ty = drawSectionHeader("sandbox.head.sky", x, ty, w, s);
        String[] zn = new String[Sandbox.zoneStops.size()];
        for (int i = 0; i < zn.length; i++) zn[i] = Sandbox.zoneName(i);
        int sk = panel.drawOptionPicker("sbsky", x, ty, w, 34f * s, tr("sandbox.world.sky"), zn, sandbox.zoneCursor, true);
        // Like the skin picker, a jump happens only when the selection differs from the current
        // zoneCursor.
        if (sk != sandbox.zoneCursor) sandbox.jumpToZone(sk);

        ty += 44f * s;
        ty = drawSectionHeader("sandbox.head.teleport", x, ty, w, s);
        Layout.Section[] secs = Layout.Section.values();
        String[] sn = new String[secs.length];
        for (int i = 0; i < secs.length; i++) sn[i] = Sandbox.zoneLabel(secs[i]);
        ty = drawChoiceRow("sbzone", x, ty, w, s, 3, sn, null,
                i -> sandbox.loadZone(secs[i]));

        // Hosting co-op is offered only while there is no session.
        if (hasNoWorld()) {
            ty = drawSectionHeader("sandbox.head.coop", x, ty, w, s);
            drawChoiceRow("sbcoop", x, ty, w, s, 1,
                    new String[]{tr("sandbox.act.hostcoop")}, new int[]{0x93CF5C},
                    i -> sandbox.hostCoop());
        }
    }

    /** "10" not "10.0"; "1.5" stays "1.5". */
    private static String formatFloat(float v) {
        // Whole values print as integers, for example 10.0 gives "10". Others are formatted with
        // two decimals in ROOT locale and lose their trailing zeros, so 1.5 gives "1.50" and then
        // "1.5", while 0.25 stays "0.25".
        return v == Math.round(v)
                ? Integer.toString(Math.round(v))
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }
}
