package org.example.hud;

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

    ForgeScreen(RunManager run) {
        this.run = run;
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
    }

    void close() {
        open = false;
        hovered = -1;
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

    /** Follows the run's phase: shows while the forge phase runs, hides after it. */
    void refresh() {
        boolean forge = run.phase == RunManager.RunPhase.FORGE;
        if (forge && !open) open();
        else if (!forge && open) close();
    }
}
