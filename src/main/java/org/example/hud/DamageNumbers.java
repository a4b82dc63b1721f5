/*
 * Tracks short-lived damage labels over hit enemies: addDamage folds each hit into the enemy's
 * live label or starts a new one, update ages every label and drops it 1.2 s after its last hit,
 * and render projects each label through the overlay and draws its rounded total. All three share
 * the entries list. Display mode 0 shows nothing, and mode 2 adds an armor-pierce tint and an
 * overkill suffix.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.render.Canvas;
import org.joml.Vector3f;

/**
 * Floating damage numbers that pop up over enemies when you hit them.
 * Each number has a position in the world (above the enemy's head),
 * a damage amount, a few visual effects (color, size, alpha), and
 * rises upward while fading out over a short time.
 *
 * The manager keeps at most 12 numbers on screen at once.
 */
final class DamageNumbers {
    private static final float FADE_AFTER = 0.7f;               // seconds before fade starts
    private static final float BOB_AMOUNT = 0.5f;               // length of the fade in seconds

    private final Game context;
    private final List<DamageEntry> entries = new ArrayList<>();

    DamageNumbers(Game context) {
        this.context = context;
    }

    void addDamage(Enemy enemy, float amount, float overkill, boolean crit, boolean armorPen) {
        var settings = context.settings.cosmetics;
        if (settings.damageNumbers == 0 || amount <= 0.0f) return;
        if (context.menu.isOpen()) return;
        DamageEntry entry = null;
        for (DamageEntry existing : entries) {
            // Only a label for the same serialId that was hit less than FADE_AFTER (0.7 s) ago
            // absorbs the hit; an older one keeps fading while a new label starts.
            if (existing.targetId != enemy.serialId || !(existing.timeSinceHit < FADE_AFTER)) continue;
            entry = existing;                                // combine with existing number
            break;
        }
        if (entry == null) {                                 // no active number for this enemy
            entry = new DamageEntry();
            entry.targetId = enemy.serialId;
            entries.add(entry);
            if (entries.size() > 12) entries.removeFirst();
        }
        // Re-anchored on each hit so a merged label follows the enemy; halfHeight 1 at scale 1
        // puts it 2.3 units above position.y.
        entry.worldPos.set(
                enemy.position.x,
                enemy.position.y + (enemy.model.halfHeight * 2.0f + 0.3f) * enemy.model.scale,
                enemy.position.z
        );
        entry.totalDamage += amount;
        entry.recentDamage += overkill;
        entry.critical |= crit;
        entry.armorPierce |= armorPen;
        entry.timeSinceHit = 0.0f;
        // Alpha 1 restarts the size pop drawn in render; update drains it at 6 per second, so the
        // pop lasts about 0.17 s.
        entry.alpha = 1.0f;
    }

    void update(float deltaTime) {
        for (DamageEntry entry : entries) {
            entry.age += deltaTime;
            entry.timeSinceHit += deltaTime;
            entry.alpha = Math.max(0.0f, entry.alpha - deltaTime * 6.0f);
        }
        entries.removeIf(entry -> entry.timeSinceHit > 1.2f);
    }

    void clear() {
        entries.clear();
    }

    void render(Canvas canvas, float scale) {
        int numberMode = context.settings.cosmetics.damageNumbers;
        if (numberMode == 0) return;
        for (DamageEntry entry : entries) {
            float riseTime = KillFeed.progress(entry.timeSinceHit, FADE_AFTER, BOB_AMOUNT);
            // Tested at the point lifted by up to 0.8 units as riseTime grows; the label is then
            // drawn at the overlay's screenX/screenY, read right after this call.
            if (!context.overlay.isOnScreen(entry.worldPos.x, entry.worldPos.y + riseTime * 0.8f, entry.worldPos.z))
                continue;
            float fadeOut = 1.0f - KillFeed.easeIn(riseTime);
            // Distance factor: 30 units gives 0.75, 9 units or closer hits the 1.1 ceiling, and
            // beyond 42 units the 0.55 floor holds.
            float distanceMul = Math.clamp(1.25f - entry.worldPos.distance(context.cameraPos) / 60.0f, 0.55f, 1.1f);
            // Size grows 1 per 25 damage up to +10 (100 damage gives 19, 250 or more gives 25); a
            // fresh hit adds up to 28% via alpha squared, and the viewer flag adds 20%.
            float fontSize = (15.0f + Math.min(10.0f, entry.totalDamage / 25.0f)) * scale
                    * distanceMul * (1.0f + 0.28f * entry.alpha * entry.alpha)
                    * (context.settings.cosmetics.viewer ? 1.2f : 1);
            String text = String.valueOf(Math.round(entry.totalDamage));
            int damageColor = entry.critical ? 0xFFD257 : 0xffffff;
            if (numberMode == 2 && entry.armorPierce)
                damageColor = Canvas.lerpColor(damageColor, 0xFF7A4A, 0.35f);
            float screenX = context.overlay.screenX, screenY = context.overlay.screenY - fontSize;
            float textWidth = canvas.measureText(text, fontSize, 1, 0.02f);
            canvas.drawShadowText(text, screenX - textWidth / 2, screenY, fontSize, fadeOut * 0.85f, 1, 0.02f);
            canvas.drawText(text, screenX - textWidth / 2, screenY, fontSize, damageColor, fadeOut, 1, 0.02f);
            // Above 0.5 the suffix always rounds to at least +1; it sits 4 scaled units right of
            // the number and is lowered by 0.35 of the font size.
            if (numberMode == 2 && entry.recentDamage > 0.5f) {
                String overkill = "+" + Math.round(entry.recentDamage);
                float subSize = fontSize * 0.6f;
                canvas.drawShadowText(overkill, screenX + textWidth / 2 + 4 * scale, screenY + fontSize * 0.35f,
                        subSize, fadeOut * 0.7f, 1, 0.02f);
                canvas.drawText(overkill, screenX + textWidth / 2 + 4 * scale, screenY + fontSize * 0.35f,
                        subSize, 0xB4B8BC, fadeOut, 1, 0.02f);
            }
        }
    }

    private static final class DamageEntry {
        int targetId;
        final Vector3f worldPos = new Vector3f();
        float totalDamage;
        float recentDamage;
        float age;
        float timeSinceHit;
        float alpha;
        boolean critical;
        boolean armorPierce;
    }
}
