package org.example.hud;

import org.example.audio.Effects;

/**
 * Отслеживает расход патронов в магазине: пульсация индикатора, звуковой тик
 * и множители при почти пустом магазине.
 */
final class AmmoWarning {

    /**
     * Порог в долях от ёмкости магазина, ниже которого индикатор пульсирует
     */
    private static final float LOW_AMMO_RATIO = 0.25F;
    /**
     * Критический порог: индикатор дополнительно дрожит
     */
    private static final float CRITICAL_AMMO_RATIO = 0.10F;
    private final Game game;
    private int lastIndex = -1;
    private Game.Weapon lastWeapon;
    float flashTimer;
    private float pulse;

    AmmoWarning(Game game) {
        this.game = game;
    }

    /**
     * @return доля оставшихся патронов от ёмкости магазина; 1 для оружия без патронов
     */
    float ammoRatio() {
        Game.Weapon weapon = game.selectedWeapon;
        if (!weapon.usesAmmo()) return 1.0F;
        int clip = game.ammo[weapon.ordinal()];
        // Math.max(1, ...) keeps a zero capacity from dividing by zero. Example: 3 of 12 rounds
        // gives 0.25, which is not below LOW_AMMO_RATIO.
        return clip / (float) Math.max(1, AmmoRules.maxAmmoFor(game, weapon));
    }

    /**
     * Следим за расходом патронов, проигрываем тик и обновляем pulse
     */
    void update(float dt) {
        flashTimer -= dt;
        // Pulse falls at 5 per second, so a full pulse of 1 fades out in 0.2 s.
        pulse = Math.max(0F, pulse - dt * 5F);

        Game.Weapon weapon = game.selectedWeapon;
        int ammo = weapon.usesAmmo() ? game.ammo[weapon.ordinal()] : -1;
        // Ticks only when the same weapon's ammo dropped since the last update. Switching weapon
        // or reloading never ticks, and the first update cannot tick because lastIndex starts at
        // -1.
        if (weapon == lastWeapon && ammo >= 0 && ammo < lastIndex && game.state == Game.GameState.PLAYING) {
            float ratio = ammoRatio();
            if (ratio < LOW_AMMO_RATIO) {
                pulse = 1F;
                if (game.settings.cosmetics.ammoTicks && flashTimer <= 0F) {
                    // Urgency goes from 0 at 25% to 1 at empty. Example: ratio 0.1 gives 0.6,
                    // volume 0.532 and pitch 1.19.
                    float urgent = 1F - ratio / LOW_AMMO_RATIO;
                    game.audio.playPitched(Effects.SoundEvent.AMMO_TICK,
                            0.28F + 0.42F * urgent, 0.95F + 0.4F * urgent);
                    // Limits ticks to at most one per 0.06 s.
                    flashTimer = 0.06F;
                }
            }
        }
        lastWeapon = weapon;
        lastIndex = ammo;
    }

    /**
     * @return пульсирующий множитель для текущего оружия при почти пустом магазине
     */
    float weaponPulse(Game.Weapon w) {
        if (w != game.selectedWeapon || !w.usesAmmo()) return 1F;
        float ratio = ammoRatio();
        if (ratio >= LOW_AMMO_RATIO || game.ammo[w.ordinal()] <= 0) return 1F;
        float tremble = ratio < CRITICAL_AMMO_RATIO
                ? 0.05F * (float) Math.abs(Math.sin(game.time * 7F))
                : 0F;
        return 1F + 0.22F * pulse * pulse + tremble;
    }

    /**
     * @return 0.8 при критически малом запасе патронов, иначе 1
     */
    float speedScale() {
        boolean critical = ammoRatio() < CRITICAL_AMMO_RATIO && game.selectedWeapon.usesAmmo();
        return critical ? 0.8F : 1F;
    }

    /**
     * @return 1.06 при критически малом запасе патронов, иначе 1
     */
    float reloadScale() {
        boolean critical = ammoRatio() < CRITICAL_AMMO_RATIO && game.selectedWeapon.usesAmmo();
        return critical ? 1.06F : 1F;
    }
}
