package org.example.hud;

/**
 * The HUD's short-lived hit feedback: the crosshair's hit marker, the dry-fire shake and the
 * "no ammo" warning, the muzzle flash, the damage vignette and the charge shake fade here each frame.
 */
final class HitMarkers {
    private final Game game;

    HitMarkers(Game game) {
        this.game = game;
    }

    /** Lets each piece of feedback run down by dt seconds. */
    void update(float dt) {
        game.hitMarkerTime = Math.max(0f, game.hitMarkerTime - dt);
        if (game.hitMarkerTime == 0f) game.critHit = game.killHit = game.armorHit = false;
        game.dryFireTime = Math.max(0f, game.dryFireTime - dt);
        game.noAmmoTime = Math.max(0f, game.noAmmoTime - dt);
        game.flashAmount = Math.max(0f, game.flashAmount - dt * 4f);
        game.damageVignette = Math.max(0f, game.damageVignette - dt);
        game.chargeShake = Math.max(0f, game.chargeShake - dt);
    }
}
