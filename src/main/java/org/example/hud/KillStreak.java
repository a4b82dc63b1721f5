/*
 * Tracks how quickly kills follow each other and turns each kill into feedback: sounds whose pitch
 * rises with the streak, a multi-kill message in the kill feed, camera and field-of-view kicks,
 * and a short crosshair burst. recordKill zeroes the two timers that advance adds the frame time
 * to. renderKillEffect draws only while the effect timer is within its lifetime. shotFlags packs
 * weapon and armor state into an int and, for unarmored hits, scales the enemy's knockback in
 * place; spawnArmorBreak reads that int back and acts only when the armor bit is set.
 */
package org.example.hud;

import java.util.Random;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.joml.Vector3f;

final class KillStreak {
    static final int STREAK_STEP = 1;

    private static final int PHASE_NONE = 0;
    private static final int PHASE_START = 1;
    private static final int PHASE_HOLD = 2;
    private static final int PHASE_END = 3;
    private static final int PHASE_FADE = 4;
    static final float KILL_WINDOW = 1.5f;

    private final Game game;
    private int streak;
    /**
     * Starts far above KILL_WINDOW so the first kill begins a streak of 1.
     */
    private float sinceKill = 99f;

    /**
     * Starts past the effect lifetime so nothing is drawn before the first kill.
     */
    private float effectAge = 99f;
    private boolean headshot;

    private final Random random = DevTestHarness.seededRandom(11);

    KillStreak(Game game) {
        this.game = game;
    }

    void recordKill(boolean headshot) {
        // Example: a second kill 1.2 s after the first gives streak 2, while one 1.6 s after it
        // restarts at 1.
        streak = sinceKill < KILL_WINDOW ? streak + 1 : 1;
        sinceKill = 0f;
        effectAge = 0f;
        this.headshot = headshot;
        // Kick strength factor, capped at 1.
        float scale = Math.min(1f, ArrivalCutscene.TOUCHDOWN_TIME);
        // Base pitch varies randomly between 0.94 and 1.06 and climbs 0.05 per extra kill, capped
        // after four; streak 3 gives 1.04 to 1.16, and a headshot raises the crunch a further 6
        // percent.
        float pitch = 0.94f + random.nextFloat() * 0.12f + 0.05f * Math.min(4, streak - 1);
        game.audio.play(Effects.SoundEvent.KILL_CRUNCH, headshot ? 0.9f : 0.75f, headshot ? pitch * 1.06f : pitch);
        game.audio.play(headshot ? Effects.SoundEvent.KILL_CONFIRM_HEAD : Effects.SoundEvent.KILL_CONFIRM,
                headshot ? 0.7f : 0.6f, 1f);

        if (streak >= 2) {
            // Volume and pitch grow with the streak, from 0.55 and 0.95 at two kills up to 0.87
            // and 1.35 from six kills on.
            game.audio.play(Effects.SoundEvent.MULTI_KILL,
                    0.55f + 0.08f * Math.min(4, streak - 2), 0.95f + 0.1f * Math.min(4, streak - 2));
            // Streaks of five or more all share the last message.
            String key = switch (Math.min(streak, 5)) {
                case 2 -> "fx.multi2";
                case 3 -> "fx.multi3";
                case 4 -> "fx.multi4";
                default -> "fx.multi5";
            };

            // With no HUD the kill feed is skipped, but the sounds still play.
            if (game.hud != null) {
                game.hud.killFeed.addMessage(Localization.rawText(key), false);
            }
        }
        // Kicks add to whatever remains from earlier kills, so rapid kills stack.
        game.cameraKick += (headshot ? 2.2f : 1.4f) * scale;
        game.fovKick += (headshot ? 0.16f : 0.1f) * scale;
        game.camera.kick(0f, headshot ? -0.7f : -0.45f);
    }

    void advance(float delta) {
        sinceKill += delta;
        effectAge += delta;
    }

    /**
     * Draws for 0.26 s after a kill: four ticks at 0, 90, 180 and 270 degrees slide outward as t
     * eases from 0 to 1 while alpha falls, their inner and outer radii growing from 9 and 16 to 19
     * and 38 times scale. Each tick is first drawn as a thicker dark line offset by 0.8 times
     * scale, as a shadow, then in gold for headshots or white otherwise.
     */
    void renderKillEffect(Canvas canvas, float x, float y, float scale) {
        float life = 0.26f;
        if (effectAge > life) {
            return;
        }
        float t = KillFeed.easeOutExpo(effectAge / life);
        float a = 1f - KillFeed.easeIn(effectAge / life);
        int color = headshot ? 0xFFD257 : 0xFFFFFF;
        float inner = (9f + 10f * t) * scale;
        float outer = (16f + 22f * t) * scale;
        float thick = Math.max(1f, (2.4f - 1.2f * t) * scale);
        for (int i = 0; i < 4; i++) {
            double ang = i * Math.PI / 2.0;
            float dx = (float) Math.cos(ang);
            float dy = (float) Math.sin(ang);
            canvas.drawLine(x + dx * inner + 0.8f * scale, y + dy * inner + 0.8f * scale,
                    x + dx * outer + 0.8f * scale, y + dy * outer + 0.8f * scale,
                    thick + 1.2f * scale, 0x0C0704, a * 0.3f);
            canvas.drawLine(x + dx * inner, y + dy * inner, x + dx * outer, y + dy * outer, thick, color, a);
        }
        // The ring expands from radius 6 to 24 times scale while its width thins to the 1-pixel
        // minimum.
        canvas.drawRing(x, y, (6f + 18f * t) * scale, Math.max(1f, 1.6f * scale * (1f - t)), color, a * 0.7f);
    }

    // Bit 0: fast fire. With armor: bit 3 set and the armor mask in bits 4-7; otherwise the impact kind in bits 1+.
    int shotFlags(Enemy enemy) {
        // With any armor bit set the knockback is left untouched and only the low four mask bits
        // are packed; mask 0b1010 with fast fire gives 1 | 8 | 160 = 169.
        int armorMask = game.armorState.armorMask;
        if (armorMask != 0) {
            return (game.fastFire ? 1 : 0) | 8 | ((armorMask & 0xF) << 4);
        }

        int weapon = game.selectedWeapon.ordinal();
        // Shotgun, sniper and rocket map to impacts 1, 2 and 3; the other listed ordinals join
        // groups 3 and 4, and every other weapon gets 0.
        int impact = weapon == Game.Weapon.SHOTGUN.ordinal() ? 1
                : weapon == Game.Weapon.SNIPER.ordinal() ? 2
                : weapon == Game.Weapon.ROCKET.ordinal() || weapon == 68 || weapon == 66 || weapon == 69 ? 3
                : weapon == 64 || weapon == 65 || weapon == 67 ? 4 : 0;

        // The enemy's own vector is modified in place, so the scaling below stays on the enemy.
        Vector3f knockback = enemy.knockback;
        if (knockback.length() < 0.001f) {
            // A near-zero knockback is replaced by a straight-up push of 80 before scaling.
            knockback.set(0f, 1f, 0f).mul(80f);
        }
        float blast = switch (impact) {
            case 1 -> 1.8f;
            case 2 -> 2.4f;
            case 3 -> 1.5f;
            case 4 -> 1.6f;
            default -> 1.1f;
        };
        knockback.mul(blast);
        // Impact 3 ensures an upward share: knockback (10,0,0) becomes (15,0,0) after the 1.5
        // blast, then y is raised to 15 × 0.6 = 9. Impact 4 does the same with 0.3.
        if (impact == 3) {
            knockback.y = Math.max(knockback.y, knockback.length() * 0.6f);
        }
        if (impact == 4) {
            knockback.y = Math.max(knockback.y, knockback.length() * 0.3f);
        }
        // Example: sniper with fast fire gives 1 | (2 << 1) = 5. Bit 3 stays clear, so
        // spawnArmorBreak does nothing for it.
        return (game.fastFire ? 1 : 0) | (impact << 1);
    }

    void spawnArmorBreak(Enemy enemy, int flags) {
        // Nothing is spawned unless bit 3 of flags is set.
        if ((flags & 8) == 0) {
            return;
        }
        // Bursts start at 80 percent of the half height above the enemy's position.
        float y = enemy.position.y + enemy.bounds.halfHeight * 0.8f;
        game.particles.spawnParticle(enemy.position.x, y, enemy.position.z, 26, 11f, 0.35f, 0.14f, 0xFFD257, 1f, -3f);
        game.particles.spawnParticle(enemy.position.x, y, enemy.position.z, 12, 6f, 0.5f, 0.2f, 0xFFFFFF, 1f, -6f);
        // Ten particles spaced 36 degrees apart, given the cosine and sine of their angle times 7
        // in the x and z slots after the position.
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5.0;
            game.particles.spawnParticle(enemy.position.x, y, enemy.position.z,
                    (float) Math.cos(a) * 7f, 1.5f, (float) Math.sin(a) * 7f,
                    0.22f, 0.12f, 0xFFF0B0, 1f, 0f, 6f);
        }
        game.playSound(Effects.SoundEvent.ARMOR_BREAK, new Vector3f(enemy.position.x, y, enemy.position.z), 0.45f, 1.5f);
    }
}
