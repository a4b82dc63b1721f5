package org.example.hud;

import java.util.Locale;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * Names, colours and procedural icons for kill-cause codes in the HUD.
 *
 * <p>Every icon is composed from canvas primitives (filled and stroked
 * shapes), never from text. Two kinds are drawn:
 * {@link #drawTargetIcon} for a standalone crosshair mark and
 * {@link #drawCauseIcon} for the small icon of a cause code, centred and
 * scaled by the given size.
 *
 * <h3>Code table</h3>
 * <ul>
 *   <li>{@code 0 ..} a {@link Game.Weapon} ordinal; other codes below the
 *       engine causes are named by {@link Game#causeName}</li>
 *   <li>enemy types: {@link #ENEMY_BASE} .. for the types before RUNNER,
 *       {@link #ENEMY_ALT_BASE} .. for RUNNER and after</li>
 *   <li>engine causes ({@link #JOTUNN_CAUSE} .. {@link #UNKNOWN_CAUSE})</li>
 *   <li>kill paths ({@link #THROWN_CAUSE}, {@link #HEL_CAUSE},
 *       {@link #CART_CAUSE}, {@link #RESPAWN_CAUSE}, {@link #STORM_CAUSE})</li>
 *   <li>hero hazards ({@link #LOKI_CAUSE} .. {@link #FREYJA_CAUSE})</li>
 *   <li>mode hazards ({@link #MODE_HAMMER_CAUSE} .. {@link #MODE_FALL_CAUSE})</li>
 *   <li>damage sources ({@link #CRUSHED_CAUSE}/{@link #FIRE_CAUSE})</li>
 *   <li>world events ({@link #FENRIR_EVENT} .. {@link #FLOOD_EVENT})</li>
 *   <li>bosses ({@link #FENRIR_CAUSE} .. {@link #NIDHOGG_CAUSE})</li>
 * </ul>
 */
final class EntityIcons {

    /**
     * The class holds only static members and is never instantiated.
     */
    private EntityIcons() {}

    /** No killer. */
    static final int NO_CAUSE = -1;

    // ── enemy codes ─────────────────────────────────────────────────────────
    /** Base code for the enemy types before RUNNER. */
    static final int ENEMY_BASE = 80;
    /** Base code for RUNNER and the enemy types after it. */
    static final int ENEMY_ALT_BASE = 130;

    /** Code for an enemy type. */
    static int enemyCode(Enemy.Type type) {
        // Ordinals before RUNNER map to 80 upward, and RUNNER and later types map to 130 upward;
        // for example, the type two places after RUNNER gets code 132. The base band must end
        // below JOTUNN_CAUSE (90), so RUNNER's ordinal can be at most 10. The alt band must end
        // below STORM_CAUSE (140), so at most ten types can come from RUNNER on.
        return type.ordinal() < Enemy.Type.RUNNER.ordinal() ? ENEMY_BASE + type.ordinal()
                : ENEMY_ALT_BASE + type.ordinal() - Enemy.Type.RUNNER.ordinal();
    }

    /**
     * This is defined through enemyFromCode, so the two always agree on both bands.
     */
    static boolean isEnemyCode(int code) { return enemyFromCode(code) != null; }

    /** Enemy a code refers to — primary band or alt band; null for any other code. */
    static Enemy.Type enemyFromCode(int code) {
        Enemy.Type[] t = Enemy.Type.values();
        int primary = Enemy.Type.RUNNER.ordinal();        // 0..primary-1 = base band
        // This is the inverse of enemyCode. Code 83 gives ordinal 3 when RUNNER's ordinal is above
        // 3, and code 131 gives the type one after RUNNER. Codes between the two bands, or past
        // the last type, return null.
        if (code >= ENEMY_BASE && code < ENEMY_BASE + primary) return t[code - ENEMY_BASE];
        int overflow = t.length - primary;
        if (code >= ENEMY_ALT_BASE && code < ENEMY_ALT_BASE + overflow) return t[primary + (code - ENEMY_ALT_BASE)];
        return null;
    }

    // ── engine causes ───────────────────────────────────────────────────────
    static final int JOTUNN_CAUSE = 90;
    static final int METEOR_CAUSE = 91;
    static final int ORBITAL_CAUSE = 92;
    static final int BLAST_CAUSE = 93;
    static final int RUBBLE_CAUSE = 94;
    static final int LAVA_CAUSE = 95;
    static final int VOID_CAUSE = 96;
    static final int HORSE_CAUSE = 97;
    static final int OWN_ROCKET_CAUSE = 98;
    static final int BOWL_CAUSE = 99;
    static final int UNKNOWN_CAUSE = 100;
    static final int CART_CAUSE = 111;

    /** Localization keys of the engine causes, indexed from {@link #JOTUNN_CAUSE}. */
    private static final String[] CAUSE_KEYS = {"jotunn", "meteor", "orbital", "blast", "rubble", "lava", "void", "horse",
            "own_rocket", "bowl", "unknown"};

    // ── kill-path codes ─────────────────────────────────────────────────────
    static final int HEL_CAUSE = 105;
    static final int THROWN_CAUSE = 101;

    // ── boss codes ──────────────────────────────────────────────────────────
    static final int FENRIR_CAUSE = 122;
    static final int SURTR_CAUSE = 123;
    static final int NIDHOGG_CAUSE = 124;

    /** Localization keys of the bosses, indexed from {@link #FENRIR_CAUSE}. */
    private static final String[] BOSS_KEYS = {"fenrir", "surtr", "nidhogg"};

    // ── damage sources ──────────────────────────────────────────────────────
    static final int CRUSHED_CAUSE = 115;
    static final int FIRE_CAUSE = 116;

    /** Jotunn and the three boss codes. */
    static boolean isBossCode(int code) { return code == JOTUNN_CAUSE || (code >= FENRIR_CAUSE && code <= NIDHOGG_CAUSE); }

    /** Localization keys of the damage sources, indexed from {@link #CRUSHED_CAUSE}. */
    private static final String[] DAMAGE_KEYS = {"crushed", "fire"};

    // ── world-event hazards ─────────────────────────────────────────────────
    static final int FENRIR_EVENT = 118;
    static final int SKYFALL_EVENT = 119;
    static final int SERPENT_EVENT = 120;
    static final int FLOOD_EVENT = 121;

    /** Localization keys of the world events, indexed from {@link #FENRIR_EVENT}. */
    private static final String[] EVENT_KEYS = {"fenrir", "skyfall", "serpent", "flood"};

    static final int RESPAWN_CAUSE = 125;
    static final int STORM_CAUSE = 140;

    // ── mode-specific death sources ─────────────────────────────────────────
    static final int MODE_HAMMER_CAUSE = 112;
    static final int MODE_DRAUGR_CAUSE = 113;
    static final int MODE_FALL_CAUSE = 114;

    /** Localization keys of the mode hazards, indexed from {@link #MODE_HAMMER_CAUSE}. */
    private static final String[] MODE_KEYS = {"mode_hammer", "mode_draugr", "mode_fall"};

    // ── hero hazards ────────────────────────────────────────────────────────
    static final int LOKI_CAUSE = 102;
    static final int SKADI_CAUSE = 103;
    static final int FREYJA_CAUSE = 104;

    /** Localization keys of the heroes, indexed from {@link #LOKI_CAUSE}. */
    private static final String[] HERO_KEYS = {"loki", "skadi", "freyja"};

    /** True for non-enemy codes below the engine causes, for code 107 (Thor),
     *  the hammer and draugr mode codes and the hero codes. */
    static boolean isWeaponCause(int code) {
        // && binds tighter than ||, so the range test and the enemy exclusion form one term. A
        // code in 0..89 counts only when it is not an enemy code.
        return code >= 0 && code < JOTUNN_CAUSE && !isEnemyCode(code) || code == 107 || code == MODE_HAMMER_CAUSE
                || code == MODE_DRAUGR_CAUSE || code >= LOKI_CAUSE && code <= FREYJA_CAUSE;
    }

    /** displayName under the name the kill feed, scoreboard and death screen call it by. */
    static String causeName(int code) {
        return displayName(code);
    }

    /** Localized name of a cause code. */
    static String displayName(int code) {
        // Enemy codes are tested first, so an enemy code resolves to its enemy key even where a
        // range below would also match it. The key is built with Locale.ROOT so it does not depend
        // on the default locale; for example, HUSKARL gives "enemy.huskarl".
        if (isEnemyCode(code)) {
            return Localization.get("enemy." + enemyFromCode(code).name().toLowerCase(Locale.ROOT));
        }
        if (code >= JOTUNN_CAUSE && code <= UNKNOWN_CAUSE) {
            // CAUSE_KEYS holds eleven keys for codes 90..100, and a code's key sits at index code
            // - 90. HERO_KEYS, BOSS_KEYS, DAMAGE_KEYS, EVENT_KEYS and MODE_KEYS follow the same
            // rule against their own first code, so a new constant in any of these ranges needs
            // its key at the matching index.
            return Localization.get("cause." + CAUSE_KEYS[code - JOTUNN_CAUSE]);
        }
        if (code == HEL_CAUSE) {
            return Localization.get("cause.hel");
        }
        if (code == CART_CAUSE) {
            return Localization.get("cause.cart");
        }
        if (code == THROWN_CAUSE) {
            return Localization.get("cause.thrown");
        }
        if (code >= LOKI_CAUSE && code <= FREYJA_CAUSE) {
            return Localization.get("cause.hero." + HERO_KEYS[code - LOKI_CAUSE]);
        }
        if (code >= FENRIR_CAUSE && code <= NIDHOGG_CAUSE) {
            return Localization.get("boss.name." + BOSS_KEYS[code - FENRIR_CAUSE]);
        }
        // Code 107 has no named constant. It appears literally here and in isWeaponCause,
        // causeColor and drawCauseIcon, so all four must change together.
        if (code == 107) {
            return Localization.get("cause.thor");
        }
        if (code >= CRUSHED_CAUSE && code <= FIRE_CAUSE) {
            return Localization.get("cause." + DAMAGE_KEYS[code - CRUSHED_CAUSE]);
        }
        if (code >= FENRIR_EVENT && code <= FLOOD_EVENT) {
            return Localization.get("cause." + EVENT_KEYS[code - FENRIR_EVENT]);
        }
        if (code >= MODE_HAMMER_CAUSE && code <= MODE_FALL_CAUSE) {
            return Localization.get("cause." + MODE_KEYS[code - MODE_HAMMER_CAUSE]);
        }
        if (code == RESPAWN_CAUSE) {
            return Localization.get("cause.respawn");
        }
        if (code == STORM_CAUSE) {
            return Localization.get("cause.storm");
        }
        // Weapon ordinals are tested after every named code, so a named code wins if the weapon
        // list ever grows into its range.
        if (code >= 0 && code < Game.Weapon.values().length) {
            return Game.Weapon.values()[code].label();
        }
        // Every code not matched above lands here, for example 106, 108..110, 117 or NO_CAUSE. An
        // empty name from Game.causeName becomes the localized unknown cause.
        String name = Game.causeName(code);
        return name.isEmpty() ? Localization.get("cause.unknown") : name;
    }

    /** RGB tint of a cause code. */
    static int causeColor(int code) {
        // Here weapon ordinals are tested before the enemy bands, so the switch below sees
        // neither.
        if (code >= 0 && code < Game.Weapon.values().length) {
            return Game.Weapon.values()[code].color;
        }
        if (isEnemyCode(code)) {
            return enemyFromCode(code).color;
        }
        return switch (code) {
            case JOTUNN_CAUSE, RUBBLE_CAUSE -> 0xC8B08A;
            case METEOR_CAUSE, BLAST_CAUSE, LAVA_CAUSE, FIRE_CAUSE -> 0xFF8A30;
            case ORBITAL_CAUSE -> 0xFFE890;
            case VOID_CAUSE -> 0xB080FF;
            // Thrown kills take the GRUNT enemy tint instead of a fixed value.
            case THROWN_CAUSE -> Enemy.Type.GRUNT.color;
            case LOKI_CAUSE -> 0x3EE07A;
            case SKADI_CAUSE -> 0x8AE8FF;
            case FREYJA_CAUSE -> 0xFFC85A;
            case HEL_CAUSE -> 0xFF7A3A;
            case 107 -> 0xFFE45A;
            case MODE_HAMMER_CAUSE -> 0x7AD8FF;
            case MODE_DRAUGR_CAUSE -> 0x7DFF9A;
            case MODE_FALL_CAUSE -> 0x9FE6FF;
            case CRUSHED_CAUSE -> 0xC8B08A;
            case FENRIR_EVENT -> 0xB8C4D8;
            case SKYFALL_EVENT -> 0x8FD3FF;
            case SERPENT_EVENT -> 0x4FE0A0;
            case FLOOD_EVENT -> 0x5AB8F0;
            case FENRIR_CAUSE -> 0xFFD24A;
            case SURTR_CAUSE -> 0xFF7A1E;
            case NIDHOGG_CAUSE -> 0x7DFF9A;
            case STORM_CAUSE -> 0xC8DCFF;
            // Any code without a case, including NO_CAUSE, gets this neutral tint.
            default -> 0xF0E6D0;
        };
    }

    /** Crosshair mark: ring, bullseye and four ticks. */
    static void drawTargetIcon(Canvas g, float cx, float cy, float s, int rgb, float ph) {
        // The ring has radius s and a stroke of 0.22s. The ticks run from 0.7s to 1.35s on each
        // axis, so the whole mark spans 2.7s.
        g.stroke(cx, cy, s, s * 0.22f, rgb, ph);              // target ring
        g.fill(cx, cy, s * 0.28f, rgb, ph);                    // bullseye
        float box = s * 0.18f;
        g.stroke(cx - s * 1.35f, cy, cx - s * 0.7f, cy, box, rgb, ph);
        g.stroke(cx + s * 0.7f, cy, cx + s * 1.35f, cy, box, rgb, ph);
        g.stroke(cx, cy - s * 1.35f, cx, cy - s * 0.7f, box, rgb, ph);
        g.stroke(cx, cy + s * 0.7f, cx, cy + s * 1.35f, box, rgb, ph);
    }

    /** Per-icon scale for {@link #drawCauseIcon}: shipped weapon icons get
     *  2.2× the size, every other code 1.2×. */
    static float iconScale(int code, float s) {
        // This uses the same ordinal test as the weapon lookup in drawCauseIcon. With s = 10, a
        // weapon gets 22 and any other code gets 12.
        return (code >= 0 && code < Game.Weapon.values().length) ? s * 2.2f : s * 1.2f;
    }

    /** Draw the icon for {@code code} centred on ({@code cx},{@code cy}),
     *  scaled by {@code s}, tinted {@code rgb} at {@code ph} — every glyph is
     *  composed from filled and stroked shapes, never a font. */
    static void drawCauseIcon(Canvas g, int code, float cx, float cy, float s, int rgb, float ph) {
        // One unit is a tenth of s, and every glyph below is laid out in units. Most non-weapon
        // glyphs stay within about ±6u of the centre.
        float u = s / 10f;                 // unit
        // The thickness never falls below 1. With s = 5, u = 0.5 and 1.3u = 0.65, so 1 is used.
        float th = Math.max(1f, 1.3f * u); // stroke thickness
        // Enemy codes return before the weapon lookup, so a weapon ordinal can never claim an
        // enemy code in this method.
        if (isEnemyCode(code)) { drawEnemyIcon(g, enemyFromCode(code), cx, cy, u, th, rgb, ph); return; }
        if (code == THROWN_CAUSE) {
            // flask: flung droplets, round body, two neck pieces, splash
            for (int k = 0; k < 4; k++) g.fill(cx - 5.5f*u + k*1.9f*u, cy + 4f*u - k*k*0.55f*u, 0.7f*u, rgb, ph * 0.6f);
            g.fill(cx + 3f*u, cy - 1.5f*u, 2.6f*u, rgb, ph);          // vial body
            g.fill(cx + 1.6f*u, cy - 3.4f*u, cx + 2.6f*u, cy - 3.8f*u, cx + 1.4f*u, cy - 6f*u, rgb, ph); // neck
            g.fill(cx + 4.4f*u, cy - 3.4f*u, cx + 3.4f*u, cy - 3.8f*u, cx + 4.6f*u, cy - 6f*u, rgb, ph);
            g.stroke(cx + 3f*u, cy + 1f*u, cx + 5.5f*u, cy + 4.5f*u, th, rgb, ph); // pooled liquid
            g.stroke(cx + 3f*u, cy + 1f*u, cx + 0.5f*u, cy + 4f*u, th, rgb, ph);
            return;
        }
        // a shipped weapon: its own item shape, drawn from the left towards the right
        Game.Weapon weapon = code >= 0 && code < Game.Weapon.values().length ? Game.Weapon.values()[code] : null;
        // weapon is null for every code outside the ordinal range. Those codes go to the cause
        // switch below.
        if (weapon != null) {
            // Weapon shapes run from bx = cx - 11u to about bx + 22u = cx + 11u, so they are
            // centred on cx and roughly twice as wide as the other glyphs. For the rifle, the
            // barrel ends at bx + 20u and its tip at bx + 22u.
            float bx = cx - 11f*u;   // shape origin at left, aims right
            switch (weapon) {
                case RIFLE -> {
                    g.fill(bx, cy - 2f*u, 20f*u, 3f*u, rgb, ph);       // barrel
                    g.fill(bx + 20f*u, cy - 1.2f*u, 2f*u, 1.4f*u, rgb, ph); // muzzle tip
                    g.stroke(bx, cy - 2f*u, bx + 4f*u, cy - 2f*u, bx + 4f*u, cy + 3f*u, bx - 1f*u, cy + 4f*u, rgb, ph);
                    g.fill(bx + 9f*u, cy + u, 2.4f*u, 4f*u, rgb, ph);  // magazine
                    g.fill(bx + 5.5f*u, cy + u, 1.6f*u, 2.6f*u, rgb, ph); // pistol grip
                }
                case SHOTGUN -> {
                    g.fill(bx + 4f*u, cy - 2.5f*u, 18f*u, 1.6f*u, rgb, ph);   // twin barrels
                    g.fill(bx + 4f*u, cy - 0.5f*u, 18f*u, 1.6f*u, rgb, ph);
                    g.stroke(bx, cy - 2.5f*u, bx + 5f*u, cy - 2.5f*u, bx + 5f*u, cy + 1.1f*u, bx - 1f*u, cy + 4f*u, rgb, ph);
                    g.fill(bx + 10f*u, cy + 1.3f*u, 5f*u, 1.6f*u, rgb, ph);
                }
                case ROCKET -> {
                    g.fill(bx + 2f*u, cy - 2.5f*u, 15f*u, 5f*u, rgb, ph);            // tube
                    g.fill(bx + 17f*u, cy - 3.5f*u, bx + 17f*u, cy + 3.5f*u, bx + 22f*u, cy, rgb, ph); // nose
                    g.fill(bx, cy - 3.5f*u, 2f*u, 7f*u, rgb, ph);                    // fins
                    g.fill(bx + 7f*u, cy + 2.5f*u, 2f*u, 3f*u, rgb, ph);
                }
                case SNIPER -> {
                    g.fill(bx + 3f*u, cy - 0.6f*u, 19f*u, 1.6f*u, rgb, ph);   // long barrel
                    g.fill(bx + 7f*u, cy - 3.6f*u, 7f*u, 2f*u, rgb, ph);      // big scope
                    g.stroke(bx, cy - 0.6f*u, bx + 4f*u, cy - 0.6f*u, bx + 4f*u, cy + 2.5f*u, bx - u, cy + 3.5f*u, rgb, ph);
                    g.fill(bx + 8f*u, cy + u, 1.6f*u, 3f*u, rgb, ph);
                }
                case GRAPPLE -> {
                    g.stroke(bx, cy, bx + 14f*u, cy, th, rgb, ph);            // rope
                    // The barb is an arc from -0.5π to 0.9π around a point 3u past the rope's end.
                    g.stroke(bx + 17f*u, cy, 4f*u, th*1.3f, -1.5707964f, 2.8274333f, rgb, ph); // barb
                    g.fill(bx + 13f*u, cy - 4f*u, bx + 17f*u, cy - 4f*u, bx + 15f*u, cy - 6.5f*u, rgb, ph);
                }
                case STONE -> {
                    g.fill(cx + 5f*u, cy, 4f*u, rgb, ph);                     // pebble
                    g.fill(bx + 2f*u, cy - 1.5f*u, 9f*u, 3f*u, rgb, ph);      // sling thong
                    g.fill(bx + 11f*u, cy - 3f*u, bx + 11f*u, cy + 3f*u, bx + 14f*u, cy, rgb, ph); // pouch
                }
                case HORN -> {
                    g.stroke(bx, cy - u, bx + 16f*u, cy - 4.5f*u, bx + 16f*u, cy + 4.5f*u, bx, cy + u, rgb, ph); // hollow horn
                    // The sound arc spans ±0.4π around a point 3u past the horn's mouth.
                    g.stroke(bx + 19f*u, cy, 3f*u, th, -1.2566371f, 1.2566371f, rgb, ph); // sound arc
                }
                case FORCE -> {
                    g.stroke(cx, cy, 3.5f*u, th, rgb, ph);                    // palm
                    // Six rays sit 60° apart, and each runs from 5u to 8u out, clear of the 3.5u
                    // palm ring.
                    for (int k = 0; k < 6; k++) {                             // rays
                        double an = k * Math.PI / 3;
                        float rx = (float) Math.cos(an), ry = (float) Math.sin(an);
                        g.stroke(cx + rx*5f*u, cy + ry*5f*u, cx + rx*8f*u, cy + ry*8f*u, th, rgb, ph);
                    }
                }
                case CHAIN -> {
                    // Ring centres are bx + 5u, bx + 11u and bx + 17u, that is cx - 6u, cx and cx
                    // + 6u. With a radius of 3.2u, neighbouring rings overlap by 0.4u.
                    for (int k = 0; k < 3; k++)
                        g.stroke(bx + 5f*u + k*6*u, cy, 3.2f*u, th, rgb, ph); // rings
                }
                case SEED -> {
                    g.stroke(cx, cy + 5f*u, cx, cy - 2f*u, th, rgb, ph);      // stem
                    g.stroke(cx - 3f*u, cy - u, 3f*u, rgb, ph);               // leaves
                    g.stroke(cx + 3f*u, cy - 3f*u, 3f*u, rgb, ph);
                }
                // Weapons without their own case above are drawn by WeaponArt, using the same unit
                // and thickness.
                default -> {   // every other weapon is drawn by WeaponArt
                    HeldItemRenderer.drawItemShape(g, weapon, cx, cy, u, th, rgb, ph);
                }
            }
            return;
        }
        // Cases 64..69 are reached only when those codes are not weapon ordinals, because weapon
        // codes return above.
        switch (code) {
            case 64 -> {   // an axe: haft and head
                g.stroke(cx - 4f*u, cy + 5f*u, cx + 3f*u, cy - 5f*u, th, rgb, ph);  // haft
                g.stroke(cx + u, cy - 6f*u, cx + 6f*u, cy - 4f*u, cx + 5f*u, cy + u,
                         cx + 1.5f*u, cy - 2f*u, rgb, ph);
            }
            case 65, BOWL_CAUSE -> g.fill(cx, cy, 4.5f*u, rgb, ph);
            case 66, RUBBLE_CAUSE -> {   // three stacked blocks
                g.fill(cx - 5f*u, cy, 4.5f*u, 4.5f*u, rgb, ph);
                g.fill(cx + 0.5f*u, cy + u, 4.5f*u, 3.5f*u, rgb, ph);
                g.fill(cx - 2.5f*u, cy - 5f*u, 4.5f*u, 4.5f*u, rgb, ph);
            }
            case 67 -> {   // a pointed shield
                g.stroke(cx - 4f*u, cy - 5f*u, cx + 4f*u, cy - 5f*u, cx + 3f*u, cy + 2f*u, cx - 3f*u, cy + 2f*u, rgb, ph);
                g.fill(cx - 3f*u, cy + 2f*u, cx + 3f*u, cy + 2f*u, cx, cy + 6f*u, rgb, ph);
            }
            // Code 107 shares the lightning bolt with 68 and ORBITAL_CAUSE.
            case 68, ORBITAL_CAUSE, 107 -> {   // lightning bolt
                g.stroke(cx + u, cy - 6f*u, cx + 4f*u, cy - 6f*u, cx + 0.5f*u, cy, cx - 2f*u, cy, rgb, ph);
                g.stroke(cx - 0.5f*u, cy - 0.5f*u, cx + 3f*u, cy - 0.5f*u, cx - u, cy + 6f*u, cx - 2f*u, cy + 6f*u, rgb, ph);
            }
            case 69 -> {   // orb inside a ring
                g.fill(cx, cy, 3f*u, rgb, ph);
                g.stroke(cx, cy, 5f*u, th, rgb, ph * 0.7f);
            }
            // JOTUNN_CAUSE and the three boss codes share the crown, which matches isBossCode.
            case JOTUNN_CAUSE, FENRIR_CAUSE, SURTR_CAUSE, NIDHOGG_CAUSE -> {   // a crown
                g.fill(cx - 3.5f*u, cy - 2f*u, 7f*u, 7f*u, rgb, ph);   // band
                // The three points sit at cx - 3u, cx and cx + 3u, above the band's top edge at cy
                // - 2u.
                for (int k = 0; k < 3; k++) {                          // points
                    g.fill(cx - 3f*u + k*3*u, cy - 4f*u, 1.3f*u, rgb, ph);
                }
            }
            case MODE_DRAUGR_CAUSE -> {   // three slanted slash marks
                for (int k = -1; k <= 1; k++)
                    g.stroke(cx - 3.5f*u + k*2.5f*u, cy - 4.5f*u, cx - 0.5f*u + k*2.5f*u, cy + 4.5f*u, th*1.3f, rgb, ph);
            }
            case MODE_FALL_CAUSE -> { // a falling shape with speed lines
                g.stroke(cx, cy - u, cx + 3f*u, cy + 2f*u, cx, cy + 5.5f*u, cx - 3f*u, cy + 2f*u, rgb, ph);
                g.stroke(cx - 2f*u, cy - 5.5f*u, cx - 2f*u, cy - 1.5f*u, th, rgb, ph * 0.7f); // speed lines
                g.stroke(cx + 2f*u, cy - 5.5f*u, cx + 2f*u, cy - 1.5f*u, th, rgb, ph * 0.7f);
            }
            case SKYFALL_EVENT -> {        // falling block with a fiery trail
                g.stroke(cx + u, cy - u, cx + 5f*u, cy + u, cx + 3f*u, cy + 5f*u, cx - u, cy + 3f*u, rgb, ph);
                // The trail always uses the fixed orange that causeColor gives METEOR_CAUSE,
                // whatever rgb is passed.
                g.stroke(cx - 5f*u, cy - 5f*u, cx, cy, th*1.4f, 0xFF8A30, ph); // trail
                g.stroke(cx - 2f*u, cy - 6f*u, cx + 2f*u, cy - u, th, 0xFF8A30, ph * 0.8f);
            }
            case METEOR_CAUSE -> {       // meteor with trail
                g.fill(cx + 2f*u, cy + 2f*u, 3.5f*u, rgb, ph);
                g.stroke(cx - 5f*u, cy - 5f*u, cx + 1f*u, cy + 1f*u, th*1.5f, rgb, ph * 0.8f);
                g.stroke(cx - 2f*u, cy - 6f*u, cx + 2f*u, cy - u, th, rgb, ph * 0.6f);
            }
            case BLAST_CAUSE, OWN_ROCKET_CAUSE -> { // burst star
                // Eight spokes sit 45° apart. Even k reach 6u and odd k reach 3.8u, which
                // alternates long and short points.
                for (int k = 0; k < 8; k++) {
                    double an = k * Math.PI / 4;
                    float r = k % 2 == 0 ? 6f*u : 3.8f*u;   // star points
                    g.stroke(cx, cy, cx + (float) Math.cos(an) * r, cy + (float) Math.sin(an) * r, th*1.4f, rgb, ph);
                }
                g.fill(cx, cy, 2.5f*u, rgb, ph);            // core
            }
            case LAVA_CAUSE -> { // classic flame
                g.fill(cx - 4f*u, cy + 5f*u, cx + 4f*u, cy + 5f*u, cx, cy - 6f*u, rgb, ph);
                g.fill(cx - 5f*u, cy + 5f*u, cx - u, cy + 5f*u, cx - 4f*u, cy - u, rgb, ph);
                g.fill(cx + u, cy + 5f*u, cx + 5f*u, cy + 5f*u, cx + 4f*u, cy - u, rgb, ph);
            }
            case VOID_CAUSE -> {   // two nested rings
                g.stroke(cx, cy, 5f*u, th, rgb, ph);
                g.stroke(cx, cy, 2.5f*u, th, rgb, ph * 0.7f);
            }
            case HORSE_CAUSE -> {   // horseshoe
                // The arc runs from 0.9π to 2.1π radians, a span of 1.2π. The two straight legs
                // continue it downwards from x = ±4.4u.
                g.stroke(cx, cy - 0.5f*u, 4.5f*u, th*1.6f, 2.8274333f, 6.5973444f, rgb, ph);
                g.stroke(cx - 4.4f*u, cy, cx - 4.4f*u, cy + 5f*u, th*1.6f, rgb, ph);
                g.stroke(cx + 4.4f*u, cy, cx + 4.4f*u, cy + 5f*u, th*1.6f, rgb, ph);
            }
            case CART_CAUSE -> {   // cart body on two wheels
                g.stroke(cx - 6f*u, cy - 3.5f*u, cx + 6f*u, cy - 3.5f*u, cx + 4.5f*u, cy + 2f*u, cx - 4.5f*u, cy + 2f*u, rgb, ph);
                g.fill(cx - 3f*u, cy + 3.8f*u, 1.8f*u, rgb, ph);
                g.fill(cx + 3f*u, cy + 3.8f*u, 1.8f*u, rgb, ph);
            }
            case MODE_HAMMER_CAUSE -> {   // hammer with a spark
                g.fill(cx - 4.5f*u, cy - 4.5f*u, 9f*u, 4.5f*u, rgb, ph);   // head
                g.fill(cx - 0.9f*u, cy, 1.8f*u, 5.5f*u, rgb, ph);          // handle
                // The spark is always white, whatever rgb is passed.
                g.stroke(cx + 4f*u, cy - 5.5f*u, cx + 6f*u, cy - 3f*u, th, 0xFFFFFF, ph * 0.8f);
            }
            case CRUSHED_CAUSE -> {   // a stone block above the ground
                g.fill(cx - 5f*u, cy + 3.5f*u, 10f*u, 1.6f*u, rgb, ph);          // ground
                g.stroke(cx - u, cy - 6f*u, cx + 3f*u, cy - 4.5f*u, cx + 0.5f*u, cy + 2.5f*u, cx - 3.5f*u, cy + u, rgb, ph); // block
                g.stroke(cx - 2.2f*u, cy - 2.5f*u, cx + 1.8f*u, cy - u, th*0.8f, 0x140C08, ph); // crack
            }
            case FIRE_CAUSE -> {   // flame with a bright core
                g.fill(cx - 2.5f*u, cy + 5f*u, cx + 2.5f*u, cy + 5f*u, cx, cy - 6f*u, rgb, ph);
                g.fill(cx - 5.5f*u, cy + 5f*u, cx - 1.5f*u, cy + 5f*u, cx - 4f*u, cy - 2f*u, rgb, ph * 0.8f);
                g.fill(cx + 1.5f*u, cy + 5f*u, cx + 5.5f*u, cy + 5f*u, cx + 4f*u, cy - 2.5f*u, rgb, ph * 0.8f);
                // The bright core is drawn last, so it stays on top of the three tinted tongues.
                g.fill(cx - 1.2f*u, cy + 5f*u, cx + 1.2f*u, cy + 5f*u, cx, cy - 0.5f*u, 0xFFF0C0, ph);
            }
            // Loki: a grinning face with a faint double and a pointed cap
            case LOKI_CAUSE -> {
                g.fill(cx + 1.8f*u, cy + 0.5f*u, 3.8f*u, rgb, ph * 0.55f);  // double
                g.fill(cx - 1.2f*u, cy + u, 3.8f*u, rgb, ph);               // face
                g.fill(cx - 2.6f*u, cy + 0.2f*u, 0.9f*u, 0x140C08, ph);     // eyes
                g.fill(cx + 0.2f*u, cy + 0.2f*u, 0.9f*u, 0x140C08, ph);
                // The end angle 2.9415927 is π - 0.2, so the smile's arc is mirrored about the
                // vertical through its centre.
                g.stroke(cx - 1.2f*u, cy + 2f*u, 1.8f*u, th, 0.2f, 2.9415927f, 0x140C08, ph); // the smile
                g.fill(cx - 3f*u, cy - 2.6f*u, cx + 0.6f*u, cy - 2.6f*u, cx - 1.2f*u, cy - 6.5f*u, rgb, ph); // cap
            }
            case HEL_CAUSE -> {        // Hel's rune: two staves, a slanted crossbeam, a base rule
                g.stroke(cx - 3f*u, cy - 5f*u, cx - 3f*u, cy + 3f*u, th*1.3f, rgb, ph);
                g.stroke(cx + 3f*u, cy - 5f*u, cx + 3f*u, cy + 3f*u, th*1.3f, rgb, ph);
                g.stroke(cx - 3f*u, cy - 2.5f*u, cx + 3f*u, cy + 0.5f*u, th*1.3f, rgb, ph);    // crossbeam
                g.stroke(cx - 5f*u, cy + 5f*u, cx + 5f*u, cy + 5f*u, th, rgb, ph * 0.7f); // base rule
            }
            case SKADI_CAUSE -> {         // snowflake: three crossed arms with knots, white centre
                // Three full diameters 60° apart make six arms. Each half-arm gets a knot ring at
                // 0.62 of its 5.5u length.
                for (int k = 0; k < 3; k++) {
                    double an = k * Math.PI / 3;
                    float rx = (float) Math.cos(an) * 5.5f*u, ry = (float) Math.sin(an) * 5.5f*u;
                    g.stroke(cx - rx, cy - ry, cx + rx, cy + ry, th*1.2f, rgb, ph);
                    for (int side = -1; side <= 1; side += 2)
                        g.stroke(cx + side*rx*0.62f, cy + side*ry*0.62f, 1.1f*u, rgb, ph);
                }
                g.fill(cx, cy, 1.5f*u, 0xFFFFFF, ph);
            }
            case FREYJA_CAUSE -> {        // two wings, head, body and a small flag
                g.fill(cx, cy - u, cx - 6.5f*u, cy - 4.5f*u, cx - 5f*u, cy + 0.5f*u, rgb, ph);
                g.fill(cx, cy - u, cx + 6.5f*u, cy - 4.5f*u, cx + 5f*u, cy + 0.5f*u, rgb, ph);
                g.fill(cx, cy - 0.5f*u, 1.8f*u, rgb, ph);
                g.stroke(cx, cy + 0.5f*u, cx, cy + 6f*u, th, rgb, ph);
                g.stroke(cx, cy + 1.5f*u, cx + 3f*u, cy + 2f*u, cx + 3f*u, cy + 4.5f*u, cx, cy + 3.5f*u, rgb, ph);
            }
            case FENRIR_EVENT -> { // wolf head: ears, head, snout, eyes
                g.fill(cx - 4.5f*u, cy - u, cx - 2.5f*u, cy - 5.5f*u, cx - 0.5f*u, cy - 1.5f*u, rgb, ph);      // ears
                g.fill(cx + 0.5f*u, cy - 1.5f*u, cx + 2.5f*u, cy - 5.5f*u, cx + 4.5f*u, cy - u, rgb, ph);
                g.fill(cx, cy, 4f*u, rgb, ph);                                                                 // head
                g.fill(cx - 2.2f*u, cy + 2f*u, cx + 2.2f*u, cy + 2f*u, cx, cy + 5.8f*u, rgb, ph);             // snout
                g.fill(cx - 1.6f*u, cy - 0.4f*u, 0.9f*u, 0x140C08, ph);
                g.fill(cx + 1.6f*u, cy - 0.4f*u, 0.9f*u, 0x140C08, ph);
            }
            case SERPENT_EVENT -> {   // S-shaped body with a head
                // The two half-body arcs span 0.1π..1.1π and 1.1π..2.1π around centres 3u apart.
                // Together they form the S.
                g.stroke(cx - 1.5f*u, cy, 3.5f*u, th*1.5f, 0.31415927f, 3.4557521f, rgb, ph);
                g.stroke(cx + 1.5f*u, cy, 3.5f*u, th*1.5f, 3.4557521f, 6.5973444f, rgb, ph);
                g.fill(cx + 5f*u, cy - u, 1.6f*u, rgb, ph);
            }
            case FLOOD_EVENT -> {   // two rows of waves
                for (int k = 0; k < 2; k++) {
                    // The rows sit at cy - 2u and cy + 2u. Each row has two arcs from π to 2π
                    // whose centres are one diameter (5u) apart.
                    float wy = cy - 2f*u + k*4*u;
                    g.stroke(cx - 2.5f*u, wy, 2.5f*u, th*1.3f, 3.1415927f, 6.2831855f, rgb, ph);
                    g.stroke(cx + 2.5f*u, wy, 2.5f*u, th*1.3f, 3.1415927f, 6.2831855f, rgb, ph);
                }
            }
            case RESPAWN_CAUSE -> {   // circular arrow
                // The arc runs from 0.2π to 1.75π, which leaves the gap around angle 0 where the
                // arrowhead is filled next.
                g.stroke(cx, cy, 4.5f*u, th*1.4f, 0.62831855f, 5.4977875f, rgb, ph);
                g.fill(cx + 4.5f*u, cy - 3.5f*u, cx + 6.8f*u, cy + 0.5f*u, cx + 2.2f*u, cy + 0.5f*u, rgb, ph);
            }
            // Every code without a case gets the generic skull, including NO_CAUSE and codes named
            // only by Game.causeName.
            default -> drawDefaultIcon(g, cx, cy, u, rgb, ph);
        }
    }

    /** Enemy icons, drawn at icon scale. */
    private static void drawEnemyIcon(Canvas g, Enemy.Type t, float cx, float cy, float u, float th, int rgb, float ph) {
        // This fixed colour is used for eyes, seams and mouths drawn over the tint.
        int dark = 0x140C08;
        switch (t) {
            case TROLL -> { // broad head, eyes, nose, tusks
                g.fill(cx - 5f*u, cy - 4f*u, 10f*u, 8f*u, rgb, ph);                   // head
                g.fill(cx - 6f*u, cy - 1.5f*u, 12f*u, 3f*u, rgb, ph);                 // cheeks
                g.fill(cx - 3.6f*u, cy - 1.8f*u, 2.2f*u, 1.4f*u, dark, ph);           // eyes
                g.fill(cx + 1.4f*u, cy - 1.8f*u, 2.2f*u, 1.4f*u, dark, ph);
                g.fill(cx - u, cy - 0.8f*u, 2f*u, 2.4f*u, dark, ph * 0.6f);           // nose shadow
                g.fill(cx - 3.5f*u, cy + 4f*u, cx - 2f*u, cy + 4f*u, cx - 3f*u, cy + 1.2f*u, 0xFFF2D8, ph); // tusks
                g.fill(cx + 2f*u, cy + 4f*u, cx + 3.5f*u, cy + 4f*u, cx + 3f*u, cy + 1.2f*u, 0xFFF2D8, ph);
            }
            case BUILDER -> { // diagonal handle + block head on a base
                g.stroke(cx - 4f*u, cy + 5f*u, cx + 2f*u, cy - 2f*u, th*1.2f, rgb, ph);
                g.stroke(cx - u*0.5f, cy - 6f*u, cx + 5.5f*u, cy - u, cx + 3.5f*u, cy + 1.2f*u, cx - 2.5f*u, cy - 3.8f*u, rgb, ph);
                g.fill(cx - 6f*u, cy + 4.5f*u, 12f*u, 1.6f*u, rgb, ph * 0.7f);        // base
            }
            case LEADER -> { // two plates with a dark seam
                g.stroke(cx - 6f*u, cy + 3f*u, cx - 4.5f*u, cy + u, cx + 3f*u, cy - 3f*u, cx + u, cy + 4.5f*u, rgb, ph);
                g.stroke(cx + u, cy + 4.5f*u, cx + 3f*u, cy - 3f*u, cx + 6f*u, cy - 5.5f*u, cx + 6f*u, cy + u, rgb, ph);
                g.stroke(cx - 2f*u, cy + 3.5f*u, cx - 0.6f*u, cy - 0.5f*u, th, dark, ph * 0.5f); // seam
            }
            case HEALER -> { // staff topped with a ring and an orb
                g.stroke(cx - 3f*u, cy + 6f*u, cx + 1.5f*u, cy - 2.5f*u, th*1.2f, rgb, ph);
                g.stroke(cx + 2.8f*u, cy - 4.2f*u, 2.4f*u, th, rgb, ph);
                g.fill(cx + 2.8f*u, cy - 4.2f*u, 1.2f*u, rgb, ph);
            }
            case SHIELD -> { // round shield: plate, rim, cross, boss
                g.fill(cx, cy, 5.6f*u, rgb, ph);           // plate
                g.stroke(cx, cy, 5.6f*u, th, 0xF4E6C8, ph); // rim
                g.stroke(cx - 5f*u, cy, cx + 5f*u, cy, th, 0xF4E6C8, ph * 0.8f);
                g.stroke(cx, cy - 5f*u, cx, cy + 5f*u, th, 0xF4E6C8, ph * 0.8f);
                g.fill(cx, cy, 1.6f*u, 0xD0D4DC, ph);
            }
            case RUNNER -> { // three slanted speed strokes
                for (int k = -1; k <= 1; k++) g.stroke(cx - 4f*u + k*2.6f*u, cy + 5f*u, cx + u + k*2.6f*u, cy - 3f*u, th*1.1f, rgb, ph);
                g.stroke(cx - 1.5f*u, cy - 6f*u, cx + 1.5f*u, cy - 6f*u, th, rgb, ph * 0.8f);
            }
            case HUSKARL -> { // round shield behind a sword
                g.fill(cx - 1.2f*u, cy + 0.8f*u, 4.2f*u, rgb, ph);          // shield
                g.fill(cx - 1.2f*u, cy + 0.8f*u, 1.3f*u, dark, ph * 0.5f);  // shield boss
                g.stroke(cx - 5f*u, cy + 5.5f*u, cx + 5.5f*u, cy - 5.5f*u, th*1.3f, 0xF4F0E8, ph); // blade
                g.stroke(cx - 4.5f*u, cy + 2.4f*u, cx - 2f*u, cy + 5f*u, th*1.2f, 0xF4F0E8, ph);   // crossguard
            }
            case VALKYRIE -> { // diagonal winged spear
                g.stroke(cx - 5f*u, cy - 5f*u, cx + 4f*u, cy + 4f*u, th*1.2f, rgb, ph);
                g.fill(cx + 3f*u, cy + 3f*u, cx + 6f*u, cy + 6f*u, cx + 5.5f*u, cy + 2.4f*u, rgb, ph);
                g.fill(cx - 3f*u, cy - 3f*u, cx + 3f*u, cy - 6f*u, cx - u, cy - 0.5f*u, rgb, ph * 0.8f);
            }
            case VOLVA -> { // raised hand above a ground line
                g.fill(cx - 6f*u, cy + 4f*u, 12f*u, 1.6f*u, rgb, ph * 0.7f);         // ground line
                g.fill(cx - 2f*u, cy - u, 4f*u, 5f*u, rgb, ph);                       // palm
                for (int k = 0; k < 4; k++)                                           // fingers
                    g.fill(cx - 2f*u + k*1.05f*u, cy - 5f*u + (k == 0 || k == 3 ? 1.2f*u : 0), 0.8f*u, 4.2f*u, rgb, ph);
            }
            case WORM -> { // body rising from the ground, open mouth
                g.fill(cx - 6f*u, cy + 4f*u, 12f*u, 1.6f*u, rgb, ph * 0.7f);          // ground line
                g.stroke(cx - 3f*u, cy + 4f*u, cx + 3f*u, cy + 4f*u, cx + 2f*u, cy - 4f*u, cx - 2f*u, cy - 4f*u, rgb, ph);
                g.fill(cx - 2f*u, cy - 4f*u, cx, cy - u, cx + 2f*u, cy - 4f*u, dark, ph * 0.7f); // mouth
            }
            case BANNER -> { // war standard
                g.stroke(cx - 4f*u, cy + 6f*u, cx - 4f*u, cy - 6f*u, th*1.2f, rgb, ph);    // pole
                g.stroke(cx - 3.4f*u, cy - 6f*u, cx + 5f*u, cy - 5f*u, cx + 3.5f*u, cy + u, cx - 3.4f*u, cy + 0.5f*u, rgb, ph); // cloth
                g.fill(cx + 0.6f*u, cy - 2.5f*u, 1.3f*u, dark, ph * 0.5f);                  // device
            }
            // Types without a case fall back to the same skull used for unmatched cause codes.
            default -> drawDefaultIcon(g, cx, cy, u, rgb, ph);
        }
    }

    /** Generic skull — cranium, jaw, eye sockets, nose. */
    private static void drawDefaultIcon(Canvas g, float cx, float cy, float u, int rgb, float ph) {
        g.fill(cx, cy - u, 4.6f*u, rgb, ph);
        g.fill(cx - 2.8f*u, cy + 2f*u, 5.6f*u, 3.2f*u, rgb, ph);
        g.fill(cx - 1.8f*u, cy - 0.8f*u, 1.3f*u, 0x140C08, ph);
        g.fill(cx + 1.8f*u, cy - 0.8f*u, 1.3f*u, 0x140C08, ph);
        g.fill(cx - 0.3f*u, cy + 3.2f*u, 0.6f*u, 2f*u, 0x140C08, ph);
    }
}
