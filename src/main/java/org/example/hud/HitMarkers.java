package org.example.hud;

/**
 * The HUD's short-lived feedback of its own: the "no ammo" warning, the muzzle flash and the
 * damage vignette fade here each frame; the armour tint of the hit marker ends with the marker
 * (the combat's feedback runs the marker itself).
 */
final class HitMarkers {
    private final Game game;

    HitMarkers(Game game) {
        this.game = game;
    }

    /** Lets each piece of feedback run down by dt seconds. */
    void update(float dt) {
        if (game.feedback.hitMarker <= 0f) game.armorHit = false;
        game.noAmmoTime = Math.max(0f, game.noAmmoTime - dt);
        game.flashAmount = Math.max(0f, game.flashAmount - dt * 4f);
        game.damageVignette = Math.max(0f, game.damageVignette - dt);
    }
}
