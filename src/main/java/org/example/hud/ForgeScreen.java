package org.example.hud;

import org.example.Localization;
import org.example.audio.Effects;

/**
 * The forge between waves as the local player sees it: whether it shows and since when, the
 * silver gained that its counter still ticks up, the last purchase (for the card's flash and its
 * sound), the bellows' pumps and the card or power the pointer rests on.
 */
final class ForgeScreen {
    private final RunManager run;
    /** The forge is on screen (the forge phase runs and the player has not left it). */
    boolean open;
    private float openedAt;
    /** When the last purchase was made (its card flashes). */
    float boughtAt = -99f;
    /** Silver gained that the counter still has to show. */
    int pendingSilver;
    /** The last purchase: its action kind (RunManager.ACTION_*) and value (item or weapon index); -1 none. */
    int lastKind = -1, lastValue = -1;
    int pumps;
    /** The hovered card or power (index, -1 none) and whether it is a power. */
    int hovered = -1;
    boolean hoveringPower;

    private final WidgetRenderer cards;
    private final ForgeTooltip tooltip;

    ForgeScreen(RunManager run) {
        this.run = run;
        cards = new WidgetRenderer(run.game);
        tooltip = new ForgeTooltip(run.game);
    }

    void reset() {
        open = false;
        pendingSilver = 0;
        lastKind = lastValue = hovered = -1;
        hoveringPower = false;
        pumps = 0;
        boughtAt = -99f;
    }

    void open() {
        open = true;
        openedAt = run.game.time;
        hovered = -1;
        // Where its cards show (offline) they are picked with the pointer (ControlHints' forge section).
        if (run.canShowPanel()) run.game.setFocused(false);
    }

    void close() {
        open = false;
        hovered = -1;
        run.game.setFocused(true);
    }

    /** A client follows the host's phase: the forge opens with the forge phase and closes after it. */
    void startForgePhase() {
        open();
    }

    void endForgePhase() {
        close();
    }

    /** Seconds since the forge opened. */
    float time() {
        return run.game.time - openedAt;
    }

    void onSilver(int amount) {
        pendingSilver += amount;
    }

    void addSilver(int amount) {
        if (amount > 0) onSilver(amount);
    }

    void onBuy(int kind, int value) {
        lastKind = kind;
        lastValue = value;
        boughtAt = run.game.time;
        run.game.sound.play(kind == RunManager.ACTION_BUY ? Effects.SoundEvent.UNLOCK : Effects.SoundEvent.HACKSILVER, 0.7f);
    }

    void onPump() {
        pumps++;
    }

    void onUpgradeHover(boolean power, int index) {
        hoveringPower = power;
        hovered = index;
    }

    /**
     * The local hero's four cards in a row over play, each with its price: the hovered one shows
     * what it changes (ForgeTooltip), a click buys it. -Dcragnarok.forgeTip=N holds card N hovered.
     */
    void draw() {
        if (!open || !run.canShowPanel()) return;
        Game game = run.game;
        Building hero = run.currentHero();
        float s = game.height / 900f, w = 260 * s, h = 64 * s, y = game.height * 0.66f;
        cards.begin(s);
        for (int i = 0; i < 4; i++) {
            Building.CardOffer card = hero.offers[i];
            if (card == null) continue;
            float x = game.width / 2f + (i - 2) * (w + 20 * s) + 10 * s;
            Game.Weapon weapon = card.isWeapon() ? Game.Weapon.values()[card.index()] : null;
            Item item = weapon == null ? Item.values()[card.index()] : null;
            String title = weapon != null ? weapon.displayName() : item.displayName();
            if (cards.drawTab("forge" + i, x, y, w, h, title + "  " + card.price(), 0xF0B04A, false))
                run.screen.handleInput(RunManager.ACTION_BUY, i, 0);
            if (cards.contains(x, y, w, h) || ForgeTooltip.FORGE_TIP_OVERRIDE == i)
                tooltip.show("forge" + i, title, weapon == null ? ForgeTooltip.statChangeLines(hero, item)
                        : hero.slotOf(weapon) >= 0 ? ForgeTooltip.tierChangeLines(weapon, hero.tiers[weapon.ordinal()])
                        : ForgeTooltip.slotChangeLines(hero, weapon), x, y + h + 8 * s);
        }
        // Above them a card per fallen hero; a click pays its revive.
        float ry = y - h - 16 * s;
        for (int[] row : fallenRows(run)) {
            if (cards.drawTab("forgeHelp" + row[0], game.width / 2f - w / 2f, ry, w, h,
                    Localization.translate("forge.revive", ForgeRules.reviveCost(run)), 0x8FD0FF, false))
                revive(run, row[0]);
            ry -= h + 8 * s;
        }
        cards.end();
        tooltip.draw(game.canvas, s);
    }

    /**
     * The fallen heroes the forge helps back up, not helped yet, as DevTestHarness.forgeRows lists the
     * run's heroes ({id, silver, ready, down, hp, level, help given}); the training ground adds its revive
     * room's hero (augmentShopItems, null outside it).
     */
    static java.util.List<int[]> fallenRows(RunManager run) {
        java.util.List<int[]> rows = DevTestHarness.forgeRows(run), withRevive = run.game.training.augmentShopItems(rows);
        java.util.List<int[]> fallen = new java.util.ArrayList<>();
        for (int[] row : withRevive != null ? withRevive : rows) if (row[3] != 0 && row[6] == 0) fallen.add(row);
        return fallen;
    }

    /** Pays hero id's revive: the training ground takes its room's own, else the run's help action (a client's reaches the host). */
    static void revive(RunManager run, int id) {
        if (!run.game.training.tryReviveItem(id, ForgeRules.reviveCost(run))) run.screen.handleInput(ForgeRules.ACTION_HELP_PLAYER, id, 0);
    }

    /** Follows the run's phase: shows while the forge phase runs, hides after it. */
    void refresh() {
        boolean forge = run.phase == RunManager.RunPhase.FORGE;
        if (forge && !open) open();
        else if (!forge && open) close();
    }
}
