package org.example.hud;

import org.example.cloth.HeroProfile;

/**
 * Hero skins: four looks per hero (0 its own, 1 to 3 alternates, as GameSettings.skins picks them),
 * given as the model's tint and shade and as the colours of the hero's cloth. An alternate turns
 * the hero's colour channels (1: green, blue, red; 2: blue, red, green) or mutes them toward grey (3).
 */
final class SkinDraw {

    static final int COUNT = 4;
    private static final float[][][] TINTS = new float[Hero.ALL.length][COUNT][], SHADES = new float[Hero.ALL.length][COUNT][];

    private SkinDraw() {
    }

    /** The model tint (r, g, b factors) of a hero's skin. */
    static float[] tintsFor(Hero hero, int skin) {
        int s = Math.floorMod(skin, COUNT);
        float[] t = TINTS[hero.ordinal()][s];
        return t != null ? t : (TINTS[hero.ordinal()][s] = turn(hero.tint, s));
    }

    /** The model shade (dark r, g, b factors) of a hero's skin. */
    static float[] shadesFor(Hero hero, int skin) {
        int s = Math.floorMod(skin, COUNT);
        float[] t = SHADES[hero.ordinal()][s];
        return t != null ? t : (SHADES[hero.ordinal()][s] = turn(hero.tintDark, s));
    }

    private static float[] turn(float[] t, int skin) {
        float grey = (t[0] + t[1] + t[2]) / 3f;
        return switch (skin) {
            case 1 -> new float[]{t[1], t[2], t[0]};
            case 2 -> new float[]{t[2], t[0], t[1]};
            case 3 -> new float[]{(t[0] + grey) * 0.5f, (t[1] + grey) * 0.5f, (t[2] + grey) * 0.5f};
            default -> t;
        };
    }

    /** The skin the local player chose for a hero. */
    static int layerFor(Game game, Hero hero) {
        return Math.floorMod(game.settings.getSkin(hero.ordinal()), COUNT);
    }

    /** A skin's name in the pickers: the hero's name and the skin's number. */
    static String skinName(Hero hero, int skin) {
        return hero.displayName() + " " + (Math.floorMod(skin, COUNT) + 1);
    }

    /** Colours a hero's cloth (settings) for a skin: the hero's own cloth colours scaled as the skin scales its tint. */
    static void applySkin(HeroProfile settings, Hero hero, int skin) {
        HeroProfile base = hero.getCape();
        float[] own = hero.tint, t = tintsFor(hero, skin);
        settings.clothColor = scale(base.clothColor, own, t);
        settings.hairColor = scale(base.hairColor, own, t);
        settings.accessoryColor = scale(base.accessoryColor, own, t);
    }

    private static int scale(int rgb, float[] own, float[] t) {
        int r = Math.clamp(Math.round((rgb >> 16 & 0xFF) * t[0] / own[0]), 0, 255);
        int g = Math.clamp(Math.round((rgb >> 8 & 0xFF) * t[1] / own[1]), 0, 255);
        int b = Math.clamp(Math.round((rgb & 0xFF) * t[2] / own[2]), 0, 255);
        return r << 16 | g << 8 | b;
    }

    // applySkin under the names the other model passes call it by.

    static void applyLayer(HeroProfile settings, Hero hero, int skin) {
        applySkin(settings, hero, skin);
    }

    static void drawSkin(HeroProfile settings, Hero hero, int skin) {
        applySkin(settings, hero, skin);
    }

    static void apply(HeroProfile settings, Hero hero, int skin) {
        applySkin(settings, hero, skin);
    }

    // The hero picker's skin tiles

    /** The hero level a skin unlocks at (the progression's upgrade levels, one per skin). */
    static int requiredLevel(Hero hero, int skin) {
        return org.example.game.Progression.upgradeLevelThresholds[Math.floorMod(skin, COUNT)];
    }

    /** The local player's hero progression has the hero at the skin's level. */
    static boolean isAvailable(Game game, Hero hero, int skin) {
        return game.match.progression.levelOf(hero.ordinal()) >= requiredLevel(hero, skin);
    }

    /** A skin's main and dark colour (0xRRGGBB): the hero's colour turned as the skin turns its tint and shade. */
    static int primaryColor(Hero hero, int skin) {
        return scale(hero.color, hero.tint, tintsFor(hero, skin));
    }

    static int secondaryColor(Hero hero, int skin) {
        return scale(hero.color, hero.tint, shadesFor(hero, skin));
    }
}
