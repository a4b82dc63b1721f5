/*
 * Sets how much ammo a weapon holds, starts with and refills by, and hands refills to players.
 * Outside multiplayer, and for FORCE or weapons that use no ammo, capacity and start ammo stay at
 * the weapon's own values and no refill is given.
 */
package org.example.hud;

import org.example.audio.Effects;
import org.example.hud.Game.Weapon;

final class AmmoRules {
    static final float MAX_AMMO_SCALE = 1.75f;
    static final float START_AMMO_SCALE = 1.8f;
    static final float REFILL_RATIO = 0.3f;

    private AmmoRules() {
    }

    /**
     * In multiplayer, capacity is scaled and rounded, so a maxAmmo of 100 becomes round(175.0) =
     * 175.
     */
    static int maxAmmoFor(Game game, Weapon weapon) {
        return game.multiplayer != null && weapon != Weapon.FORCE && weapon.usesAmmo()
                ? Math.round(weapon.maxAmmo * MAX_AMMO_SCALE)
                : weapon.maxAmmo;
    }

    /**
     * The scaled start is capped by the scaled capacity, so it never exceeds maxAmmoFor. For
     * example, startAmmo 50 with maxAmmo 100 gives min(175, 90) = 90.
     */
    static int startAmmoFor(Game game, Weapon weapon) {
        return game.multiplayer != null && weapon != Weapon.FORCE && weapon.usesAmmo()
                ? Math.min(maxAmmoFor(game, weapon), Math.round(weapon.startAmmo * START_AMMO_SCALE))
                : weapon.startAmmo;
    }

    /**
     * Gives at least 1 for any weapon that uses ammo. A startAmmo of 1 rounds 0.3 to 0 and is
     * raised to 1, and a startAmmo of 50 gives 15.
     */
    static int refillAmount(Weapon weapon) {
        return weapon != Weapon.FORCE && weapon.usesAmmo()
                ? Math.max(1, Math.round(weapon.startAmmo * REFILL_RATIO))
                : 0;
    }

    /**
     * Does nothing outside multiplayer, for an out-of-range index, or when the refill amount is 0.
     */
    static void grantAmmo(Game game, int playerId, int weaponIndex) {
        if (game.multiplayer == null || weaponIndex < 0 || weaponIndex >= Weapon.values().length) return;
        Weapon weapon = Weapon.values()[weaponIndex];
        int amount = refillAmount(weapon);
        if (amount <= 0) return;
        // Player 0 is handled on this machine: the ammo goes straight into loot and a sound plays.
        if (playerId == 0) {
            game.loot.addAmmo(weapon.ordinal(), amount);
            game.audio.play(Effects.SoundEvent.PICKUP_AMMO, 0.5f, 1.0f);
            return;
        }
        RemotePlayer target = game.session.players.get(playerId);
        // A remote player is only sent ammo if it is in the session and has input; otherwise the
        // grant is dropped.
        if (target != null && target.input != null) {
            game.session.sendAmmo(target, weapon.ordinal(), amount);
        }
    }
}
