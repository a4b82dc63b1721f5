package org.example.hud;

import org.example.Localization;

/** Self-respawn pause-menu toggle and its 2-stage confirmation: the first click arms a confirm
 *  window, the second click confirms (costing {@link #PENALTY_RATE} of the coin balance). Also
 *  runs the respawn-death countdown and a scripted self-respawn test. */
final class RespawnMenu {
    /** Confirmation (second-press) window length. */
    static final float RESPAWN_DELAY = 3f;
    /** Seconds a self-respawn death lasts before the death screen is shown. */
    static final float DEAD_TIMER = 2f;
    /** Coin fraction deducted on a self-respawn. */
    static final float PENALTY_RATE = 0.10f;

    private final Game game;

    private float respawnTime = -1f;
    boolean respawning;

    RespawnMenu(Game game) { this.game = game; }

    /** Respawn is offered only while paused with the local player alive and not locked, and only
     *  when the session (if any) allows it. */
    boolean canRespawn() {
        return game.state == Game.GameState.PAUSED && game.player.health > 0 && !game.player.isLocked()
                && (game.session == null || (game.modes.canRespawnNormally() && !game.session.loading));
    }

    /** Draws the "Self-Respawn" pause-menu entry; arms/confirms on click. False if not offered. */
    boolean draw(WidgetRenderer renderer, float px, float y, float colW, float s) {
        checkTimers();
        if (!canRespawn()) {
            // Leaving the offered state disarms any pending confirmation.
            respawnTime = -1f;
            return false;
        }
        // The confirm label lasts RESPAWN_DELAY (3 s) after the first click, then goes back to the
        // plain label.
        boolean confirming = game.time < respawnTime;
        if (renderer.drawSelectable("selfrespawn", px, y, colW, s, confirming
                ? Localization.translate("pause.respawn_confirm") : Localization.translate("pause.respawn"),
                confirming ? 0xD9573B : 0xF0B04A)) {
            if (confirming) {
                respawnTime = -1f;
                // The respawn is deferred, and respawn() checks canRespawn again because the state
                // may change before it runs.
                game.runLater(this::respawn);
            } else {
                respawnTime = game.time + RESPAWN_DELAY;
            }
        }
        return true;
    }

    /** Applies the confirmed self-respawn: coin penalty and death of the local player. */
    void respawn() {
        if (!canRespawn()) return;
        MpTestBot.log("self_respawn");
        if (game.session != null) {
            // With a session the local player is killed through a lethal hit instead of the local penalty.
            game.match.sinceDamage = 0f;
            game.lastAttacker = -1;
            game.damageCause = 125;
            // The hit lands only in play: the confirmed respawn closes the pause menu first. The
            // pause's rest (ZenController) held the player invulnerable: zeroed, as for the lava's tick.
            game.resume();
            game.player.invulnerableTime = 0;
            // damageCause goes back to -1 even if the damage call throws. Health + 1000 makes the
            // hit exceed the remaining health.
            try { game.combat.takeDamage(game.player.health + 1000f); }
            finally { game.damageCause = -1; }
            // When not hosting, the death timer is set only if the hit already switched the state
            // to DEAD.
            if (!game.isHosting() && game.state == Game.GameState.DEAD) game.deathTimer = DEAD_TIMER;
            return;
        }
        // Example: 125 coins gives 12.5, rounded to a penalty of 13, leaving 112.
        int penalty = Math.round(game.match.currentHero().silver * PENALTY_RATE);
        game.match.currentHero().silver -= penalty;
        game.clearInventory();
        game.player.resetAbilities();
        game.state = Game.GameState.DEAD;
        game.deathTimer = DEAD_TIMER;
        respawning = true;
        game.addFeed(Localization.encodeTemplate("feed.self_respawn", penalty));
    }

    /** Runs the respawn-death countdown; at 0 proceeds via the death screen. True while a
     *  self-respawn death is pending. */
    boolean updateDeath(float dt) {
        if (!respawning) return false;
        game.deathTimer -= dt;
        if (game.deathTimer <= 0f) {
            respawning = false;
            game.showDeath(false);
        }
        // Also returns true on the frame the countdown ends.
        return true;
    }

    /** Clears a dangling respawn flag once the local player is no longer dead. */
    void update() {
        if (respawning && game.state != Game.GameState.DEAD) respawning = false;
        checkTimers();
    }

    // --- Scripted self-respawn test: pauses at the configured tick, arms the confirmation 30 ticks
    //     later, derives the "-respawnmenu.png" capture file name 15 ticks after that, then
    //     confirms at 60 ticks. ---
    private int lastTick = -1;
    private void checkTimers() {
        int at = DevTestHarness.selfRespawnAt;
        // A negative tick disables the script. lastTick makes it run once per tick, even though
        // draw and update both call it.
        if (at < 0 || lastTick == game.frameCount) return;
        lastTick = game.frameCount;
        if (game.frameCount == at && game.state == Game.GameState.PLAYING) game.pause();
        if (game.frameCount == at + 30 && canRespawn()) respawnTime = game.time + RESPAWN_DELAY;
        if (game.frameCount == at + 45 && game.launchOptions.screenshotPath() != null) {
            // Only a trailing ".png" is stripped, so "a.png" becomes "a-respawnmenu.png".
            game.screenshot.path = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "") + "-respawnmenu.png";
        }
        // The script confirms only if the armed window is still open.
        if (game.frameCount == at + 60 && game.time < respawnTime) {
            respawnTime = -1f;
            game.runLater(this::respawn);
        }
    }
}
