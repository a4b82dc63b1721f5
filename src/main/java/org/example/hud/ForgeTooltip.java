/*
 * Shows a tooltip over a forge card once the same card has been hovered long enough, and builds
 * the before-and-after lines for that tooltip. Each frame, show must be called before draw while a
 * card is hovered, because draw clears the ready flag afterwards. A frame with no show lets the
 * next draw reset the hover timer. The tooltip starts after 0.45 s of hover and fades in over the
 * next 0.15 s. The static builders preview an item, a tier upgrade or a slot without keeping any
 * change.
 */
package org.example.hud;

import java.util.Locale;
import org.example.Localization;
import org.example.render.Canvas;

final class ForgeTooltip {
    private final Game game;
    private String lastTipKey = "";
    /**
     * Integer.getInteger gives -1 when the property is unset or not a number; any value of 0 or
     * more makes every hover count as one second.
     */
    static final int FORGE_TIP_OVERRIDE = Integer.getInteger("cragnarok.forgeTip", -1);
    private float lastKeyTime, progress;
    private String title;
    private java.util.List<String> lines;
    private float offsetX, offsetY;
    private boolean hasLines, isReady;
    /**
     * When set, progress is raised to at least 1.45, past the end of the fade window, so the
     * tooltip shows fully at once.
     */
    boolean boosted;

    ForgeTooltip(Game game) {
        this.game = game;
    }

    /**
     * Returns how long the same key has been hovered, timed from the game clock. A new key
     * restarts the timer, and null clears the key so hovering the same card again also starts
     * over.
     */
    float hoverSeconds(String key) {
        if (FORGE_TIP_OVERRIDE >= 0) return 1.0f;
        if (key == null) {
            lastTipKey = "";
            return 0;
        }
        if (!key.equals(lastTipKey)) {
            lastTipKey = key;
            lastKeyTime = game.time;
        }
        return game.time - lastKeyTime;
    }

    /**
     * before is the live stats object; after is rebuilt with one more copy of the item counted.
     * The finally block restores the count even if recalculate throws.
     */
    static java.util.List<String> statChangeLines(Building local, Item item) {
        UnitStats before = local.stats;
        UnitStats after = new UnitStats();
        // temporarily count the item as owned to preview the resulting stats
        local.itemCounts[item.ordinal()]++;
        try {
            after.recalculate(local);
        } finally {
            local.itemCounts[item.ordinal()]--;
        }
        java.util.List<String> lines = new java.util.ArrayList<>();
        addStatLine(lines, "stat.health", before.maxHealth, after.maxHealth, false);
        addStatLine(lines, "stat.armor", before.armor, after.armor, false);
        addStatLine(lines, "stat.damage", before.attackMult, after.attackMult, true);
        addStatLine(lines, "stat.speed", before.moveSpeed, after.moveSpeed, true);
        addStatLine(lines, "stat.firerate", before.defenseMult, after.defenseMult, true);
        addStatLine(lines, "stat.crit", before.critChance, after.critChance, true);
        addStatLine(lines, "stat.lifesteal", before.lifestealRate, after.lifestealRate, true);
        addStatLine(lines, "stat.regen", before.regen, after.regen, false);
        addStatLine(lines, "stat.luck", before.luck, after.luck, false);
        addStatLine(lines, "stat.pickup", before.pickupRadius, after.pickupRadius, true);
        addStatLine(lines, "stat.silver", before.silverMult, after.silverMult, true);
        // Dash and jump counts are whole numbers, so they are compared exactly rather than with
        // the float tolerance.
        if (after.extraDashes != before.extraDashes)
            lines.add(Localization.translate("compare.dashes") + ": " + before.extraDashes + " -> " + after.extraDashes);
        if (after.extraJumps != before.extraJumps)
            lines.add(Localization.translate("compare.air_jumps") + ": " + before.extraJumps + " -> " + after.extraJumps);
        if (Math.abs(after.ammoMult - before.ammoMult) > 1e-4f)
            lines.add(Localization.translate("compare.ammo") + ": "
                + formatPercent(before.ammoMult) + " -> " + formatPercent(after.ammoMult));
        if (Math.abs(after.rageMult - before.rageMult) > 1e-4f)
            lines.add(Localization.translate("compare.ult") + ": "
                + formatPercent(before.rageMult) + " -> " + formatPercent(after.rageMult));
        return lines;
    }

    /**
     * Compares the current tier with the next: the numeral, damage scale and, for ammo weapons,
     * ammo rate; the tier label is added when the next tier is 4 or more and the weapon's cap
     * allows it.
     */
    static java.util.List<String> tierChangeLines(Game.Weapon w, int tier) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add(Localization.translate("compare.tier") + ": "
            + WeaponEffects.toRoman(tier) + " -> " + WeaponEffects.toRoman(tier + 1));
        lines.add(Localization.translate("stat.damage") + ": "
            + formatPercent(WeaponEffects.levelScale(tier)) + " -> " + formatPercent(WeaponEffects.levelScale(tier + 1)));
        if (w.usesAmmo())
            lines.add(Localization.translate("compare.ammo") + ": "
                + formatPercent(WeaponEffects.levelRate(tier)) + " -> " + formatPercent(WeaponEffects.levelRate(tier + 1)));
        if (tier + 1 >= 4 && WeaponEffects.tierCap(w) >= 4) lines.add(WeaponEffects.tierLabel(w));
        return lines;
    }

    static java.util.List<String> slotChangeLines(Building local, Game.Weapon w) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        // Slot numbers are shown from 1, so slot 0 reads "(1)"; with no free slot a replace line
        // is shown instead.
        int slot = local.firstFreeSlot();
        lines.add(slot >= 0
            ? Localization.translate("compare.slot") + ": - -> "
                + w.displayName() + " (" + (slot + 1) + ")"
            : Localization.translate("compare.replace"));
        return lines;
    }

    private static void addStatLine(java.util.List<String> lines, String key, float before, float after, boolean percent) {
        // Differences under 1e-4 count as no change, so float noise adds no line.
        if (Math.abs(before - after) < 1e-4f) return;
        lines.add(Localization.translate(key) + ": "
            + (percent ? formatPercent(before) : formatNumber(before)) + " -> "
            + (percent ? formatPercent(after) : formatNumber(after)));
    }

    private static String formatPercent(float value) {
        // A multiplier of 1.25 reads "125 %".
        return Math.round(value * 100) + " %";
    }

    private static String formatNumber(float value) {
        // Values within 0.05 of a whole number print as that number (12.96 gives "13"), others
        // with one decimal (12.5); Locale.ROOT keeps the decimal point a dot.
        return Math.abs(value - Math.round(value)) < 0.05f ? String.valueOf(Math.round(value)) : String.format(Locale.ROOT, "%.1f", value);
    }

    void show(String key, String title, java.util.List<String> lines, float cardX, float cardY) {
        isReady = true;
        progress = hoverSeconds(key);
        this.title = title;
        this.lines = lines;
        offsetX = cardX;
        offsetY = cardY;
        // An empty list keeps draw from showing anything.
        hasLines = !lines.isEmpty();
    }

    void draw(Canvas canvas, float frameTime) {
        if (!isReady) hoverSeconds(null);
        if (boosted) progress = Math.max(progress, 1.45f);
        if (hasLines && isReady && progress >= 0.45f)
            TooltipRenderer.drawTooltip(game, canvas, frameTime, title, lines, offsetX, offsetY, KillFeed.clamp((progress - 0.45f) / 0.15f));
        isReady = false;
        hasLines = false;
    }
}
