/*
 * Maps a numeric death cause to the localization key of a survival tip and draws that tip as a
 * fading call-out. getDeathTip checks enemy codes, then boss codes, then the fixed kill constants,
 * and for other causes can read the value as a weapon ordinal. renderDeathTip reads
 * game.deathInfo, works out whether another player made the kill, asks getDeathTip for a key and
 * returns without drawing when there is no info, no key, no translation, or the fade is nearly
 * zero.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * Maps a death cause to a short contextual survival tip.
 */
final class DeathTips
{
    static final int KILL_METEOR = 91;

    static final int KILL_METEOR_AIR = 92;

    static final int KILL_CRUSH = 94;

    static final int KILL_SUICIDE = 95;

    static final int KILL_VOID = 96;

    static final int KILL_BLAST = 98;

    static final int KILL_THROWN = 101;

    static final int KILL_HEL = 105;

    static final int KILL_METEOR_FLAK = 115;

    static final int KILL_LAVA = 116;

    static final int KILL_ENTITY_HOLD = 119;

    static final int KILL_BEAST_GRAB = 125;

    private DeathTips()
    {
    }

    /**
     * Returns the localization key of the tip that fits how the player died,
     * or null when no tip applies.
     */
    static String getDeathTip(int cause, boolean pvp)
    {
        // Enemy and boss codes are tested before the switch, so they take priority over any kill
        // constant with the same value; an enemy tip key ends in the enemy's lower-cased name.
        if (EntityIcons.isEnemyCode(cause))
        {
            return "tip.death." + EntityIcons.enemyFromCode(cause).name().toLowerCase(Locale.ROOT);
        }
        if (EntityIcons.isBossCode(cause))
        {
            return "tip.death.boss";
        }

        return switch (cause)
        {
            case KILL_THROWN -> "tip.death.thrown";
            case 93, KILL_BLAST -> "tip.death.blast";
            case KILL_METEOR, KILL_METEOR_AIR, KILL_ENTITY_HOLD -> "tip.death.meteor";
            case KILL_CRUSH, KILL_METEOR_FLAK -> "tip.death.crushed";
            case KILL_SUICIDE, KILL_LAVA -> "tip.death.lava";
            case KILL_VOID -> "tip.death.void";
            case KILL_HEL -> "tip.death.hel";
            // Beast grabs deliberately map to null, so renderDeathTip draws no tip for them.
            case KILL_BEAST_GRAB -> null;
            default ->
            {
                // Only PvP deaths treat a cause from 0 to values().length - 1 as a weapon ordinal;
                // a non-PvP cause in that range falls through to the default tip.
                if (pvp && cause >= 0 && cause < Game.Weapon.values().length)
                {
                    // A player killed the player: tailor the tip to the enemy's weapon
                    Game.Weapon weapon = Game.Weapon.values()[cause];
                    yield switch (weapon)
                    {
                        case SNIPER -> "tip.death.pvp_sniper";
                        case SHOTGUN -> "tip.death.pvp_shotgun";
                        case ROCKET -> "tip.death.pvp_rocket";
                        default -> "tip.death.pvp";
                    };
                }
                yield pvp ? "tip.death.pvp" : "tip.death.default";
            }
        };
    }

    /**
     * Draws the tip near the top of the screen as a translucent call-out.
     */
    static void renderDeathTip(Game game, float centerX, float top, float scale, float alpha)
    {
        Game.DeathInfo deathInfo = game.deathInfo;
        if (deathInfo == null)
        {
            return;
        }

        int killerId = deathInfo.getKillerId();
        // A killer id below zero or equal to the local player's own id counts as non-PvP, so
        // self-inflicted deaths get the environmental or default tips.
        boolean pvp = killerId >= 0 && killerId != game.localPlayerId();
        String key = getDeathTip(deathInfo.getCause(), pvp);
        // The hasKey check stops a raw key from being drawn when no translation exists.
        if (key == null || !Localization.hasKey(key))
        {
            return;
        }

        Canvas canvas = game.canvas;
        float delay = 0.3f;
        // Remaps alpha so the tip starts only after a 0.3 delay: (alpha - 0.3) / 0.7 gives 0 at
        // alpha 0.3, 0.5 at alpha 0.65 and 1 at alpha 1, before the easing is applied.
        float fade = KillFeed.easeOut(KillFeed.clamp((alpha - delay) / (1f - delay)));
        if (fade <= 0.01f)
        {
            return;
        }

        String tip = Localization.translate(key);
        String tipLabel = Localization.translate("tip.death.head");
        int accent = 0xFFD257;                               // amber warning accent
        float labelSize = 12f * scale;
        float tipSize = 15f * scale;
        float tipWidth = Math.min(game.width * 0.8f, 760f * scale);
        float tipHeight = canvas.measureWrapped(tip, tipSize, tipWidth, 1, 0.03f);
        float labelWidth = canvas.measureText(tipLabel, labelSize, 1, 0.25f);
        float blockWidth = labelWidth + 14f * scale + canvas.measureText(tip, tipHeight, 1, 0.03f);
        float contentLeft = centerX - blockWidth / 2f;
        // At fade 0 the text sits 6 * scale lower and slides up to rest as fade reaches 1.
        float drop = 6f * scale * (1f - fade);
        float textY = top + 12f * scale + drop;

        // Soft translucent lane behind the call-out
        canvas.fillGradient(centerX - blockWidth / 2f - 60f * scale, textY - 8f * scale, blockWidth / 2f + 60f * scale, tipHeight + 16f * scale, 0x14233A, 0f, 0x14233A, 0.5f * fade);
        // Mirrors the first gradient. The left half ramps from transparent up to 0.5 * fade at
        // centerX, and this right half ramps back down, so the lane is densest in the middle.
        canvas.fillGradient(centerX, textY - 8f * scale, blockWidth / 2f + 60f * scale, tipHeight + 16f * scale, 0x14233A, 0.5f * fade, 0x14233A, 0f);
        // Accent tick plus the label
        canvas.drawMarker(contentLeft - 10f * scale, textY + tipHeight * 0.42f, 3.5f * scale, accent, fade);
        canvas.drawText(tipLabel, contentLeft, textY + (tipHeight - labelSize) * 0.6f, labelSize, accent, fade, 1, 0.25f);
        canvas.drawText(tip, contentLeft + labelWidth + 14f * scale, textY, tipHeight, 0xF4EAD4, fade, 1, 0.03f);
    }
}
