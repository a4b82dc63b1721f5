/*
 * Builds and draws hover tooltip cards for the HUD. showTooltip turns a tooltip id into localized
 * lines, adding a setting value from describeSetting when the id names one, then hands them to
 * drawTooltip. drawTooltip wraps each line with wrapLines, sizes a card to the widest line, keeps
 * it on screen and paints it. The only shared value is the override id, read from a system
 * property when the class loads.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.example.Localization;
import org.example.render.Canvas;

/** Hover tooltips drawn as cards. */
final class TooltipRenderer {
    /**
     * Tooltips whose alpha is below this are not drawn; above it, the card fades in over the next
     * 0.15 of alpha.
     */
    static final float visibilityThreshold = 0.45F;

    /**
     * Only static methods, so no instances are made.
     */
    private TooltipRenderer() {
    }

    /** Forces a tooltip on screen when the system property {@code cragnarok.tooltip} is set to an id. */
    static final String tooltipOverride = System.getProperty("cragnarok.tooltip");

    /** Draws the tooltip for the given id near the given position. */
    static void showTooltip(Game game, Canvas canvas, float scale, String tooltipId, float alpha, double x, double y) {
        // With the override set, every call shows that id at full alpha, fixed at 45% across and
        // 40% down the screen, whatever the caller passed.
        if (tooltipOverride != null) {
            tooltipId = tooltipOverride;
            alpha = 1.0F;
            x = game.width * 0.45F;
            y = game.height * 0.4F;
        }
        if (tooltipId == null || alpha < visibilityThreshold) {
            return;
        }
        // Ids without a localized entry draw nothing, so the same call can be made for every
        // hovered element.
        String key = "tip." + tooltipId;
        if (!Localization.hasKey(key)) {
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add(Localization.translate(key));
        String setting = describeSetting(tooltipId);
        if (setting != null) {
            // The setting value is passed as an argument to the localized default-value line.
            lines.add(Localization.translate("tip.default", setting));
        }
        // The card sits 18 by 22 scaled units below and right of the point; for example, alpha
        // 0.525 gives (0.525 - 0.45) / 0.15 = 0.5 before KillFeed.clamp.
        drawTooltip(game, canvas, scale, null, lines, (float) x + 18.0F * scale, (float) y + 22.0F * scale,
            KillFeed.clamp((alpha - visibilityThreshold) / 0.15F));
    }

    /** A simple positioned tooltip card. */
    static void drawTooltip(Game game, Canvas canvas, float scale, String title, List<String> body,
                            float x, float y, float alpha) {
        // Near-invisible cards are skipped before any text is measured.
        if (alpha <= 0.01F) {
            return;
        }
        float bodySize = 14.0F * scale;
        float headSize = 16.0F * scale;
        float pad = 12.0F * scale;
        float maxWidth = 420.0F * scale;

        List<String> lines = new ArrayList<>();
        for (String raw : body) {
            wrapLines(canvas, raw, bodySize, maxWidth, lines);
        }
        float width = title == null ? 0.0F : canvas.textWidth(title, headSize, 1, 0.03F);
        for (String line : lines) {
            width = Math.max(width, canvas.textWidth(line, bodySize, 0, 0.01F));
        }
        float boxWidth = width + pad * 2.0F;
        // Each line takes its size plus 5 scaled units; at scale 1 two lines without a title give
        // 24 + 2 * 19 = 62.
        float boxHeight = pad * 2.0F + lines.size() * (bodySize + 5.0F * scale) + (title == null ? 0.0F : headSize + 8.0F * scale);

        float boxX = Math.clamp(x, 8.0F * scale, game.width - boxWidth - 8.0F * scale);
        // If the card would run past the bottom margin it flips above the point, then is floored
        // at the top margin.
        float boxY = y + boxHeight > game.height - 8.0F * scale ? y - boxHeight - 30.0F * scale : y;
        boxY = Math.max(8.0F * scale, boxY);

        // Drawn in order: offset shadow, body, outline, then a 2-unit strip along the top edge.
        canvas.fillRect(boxX + 3.0F * scale, boxY + 4.0F * scale, boxWidth, boxHeight, 0, 0.22F * alpha);
        canvas.fillRect(boxX, boxY, boxWidth, boxHeight, 1522274, 0.96F * alpha);
        canvas.strokeRect(boxX, boxY, boxWidth, boxHeight);
        canvas.fillRect(boxX, boxY, boxWidth, 2.0F * scale, 16760896, 0.9F * alpha);

        float textY = boxY + pad;
        if (title != null) {
            canvas.drawText(title, boxX + pad, textY, headSize, 16773328, alpha, 1, 0.03F);
            textY += headSize + 8.0F * scale;
        }
        for (String line : lines) {
            int arrow = line.indexOf(" -> ");
            // The index must be above 0, so a line that starts with the arrow is drawn as plain
            // text.
            if (arrow > 0) {
                // Arrow lines: muted left part, an accent arrow, then the highlighted right part.
                String from = line.substring(0, arrow);
                String to = line.substring(arrow + 4);
                float fromWidth = canvas.textWidth(from, bodySize, 0, 0.01F);
                float arrowWidth = canvas.textWidth("  >  ", bodySize, 1, 0.0F);
                canvas.drawText(from, boxX + pad, textY, bodySize, 13155492, alpha, 0, 0.01F);
                // The arrow is drawn as a spaced chevron, and the right part starts after its
                // measured width.
                canvas.drawText("  >  ", boxX + pad + fromWidth, textY, bodySize, 16760896, alpha, 1, 0.0F);
                canvas.drawText(to, boxX + pad + fromWidth + arrowWidth, textY, bodySize, 12120202, alpha, 1, 0.01F);
            } else {
                canvas.drawText(line, boxX + pad, textY, bodySize, 15260864, alpha, 0, 0.01F);
            }
            textY += bodySize + 5.0F * scale;
        }
    }

    /** Breaks text into lines that fit maxWidth, keeping arrow lines intact. */
    private static void wrapLines(Canvas canvas, String text, float bodySize, float maxWidth, List<String> out) {
        String remaining = text;
        // Empty text adds no lines.
        while (!remaining.isEmpty()) {
            // Arrow lines are never split, so they can run wider than maxWidth.
            if (canvas.textWidth(remaining, bodySize, 0, 0.01F) <= maxWidth || remaining.contains(" -> ")) {
                out.add(remaining);
                return;
            }
            int cut = remaining.length() - 1;
            // Shrinks the prefix one character at a time until it fits, stopping at 2 characters.
            while (cut > 1 && canvas.textWidth(remaining.substring(0, cut), bodySize, 0, 0.01F) > maxWidth) {
                cut--;
            }
            int breakAt = remaining.lastIndexOf(' ', cut);
            // A space too early (or none, giving -1) would leave a very short line, so it cuts
            // mid-word; for example, cut 30 with the last space at 8 breaks at 30.
            if (breakAt <= cut / 3) {
                breakAt = cut;
            }
            out.add(remaining.substring(0, breakAt).stripTrailing());
            // Stripping drops the space at the break so the next line does not start with it.
            remaining = remaining.substring(breakAt).strip();
        }
    }

    /** The current value of the setting a tooltip describes, or null if the id isn't a setting. */
    private static String describeSetting(String tooltipId) {
        // Values come from a freshly built GameSettings, so they are whatever its constructor
        // sets.
        GameSettings settings = new GameSettings();
        String on = Localization.translate("tip.on");
        String off = Localization.translate("tip.off");
        return switch (tooltipId) {
            case "master" -> formatPercent(settings.masterVolume);
            case "sfx" -> formatPercent(settings.effectsVolume);
            case "uivol" -> formatPercent(settings.interfaceVolume);
            case "musicvol" -> formatPercent(settings.musicVolume);
            // Locale.ROOT keeps a dot separator: 1.5 becomes "1.50x".
            case "sens" -> String.format(Locale.ROOT, "%.2fx", settings.mouseSensitivity);
            case "fov" -> Math.round(settings.fov) + "°";
            case "shake" -> formatPercent(settings.shake);
            case "hud" -> formatPercent(settings.hudScale);
            case "vsync" -> settings.vsync ? on : off;
            case "fps" -> settings.fpsCounter ? on : off;
            case "outlines" -> settings.enemyOutlines ? on : off;
            case "anticamp" -> settings.antiCamp ? on : off;
            case "sragnarok" -> settings.ragnarokMode ? on : off;
            case "gcapes" -> settings.capes ? on : off;
            case "gvoxlight" -> settings.voxelLight ? on : off;
            case "gscale" -> formatPercent(settings.renderScale);
            case "ux_summary" -> settings.cosmetics.waveSummary ? on : off;
            case "ux_objective" -> settings.cosmetics.objectiveHints ? on : off;
            case "ux_compass" -> settings.cosmetics.compass ? on : off;
            case "ux_ammo" -> settings.cosmetics.ammoTicks ? on : off;
            case "ux_viewer" -> settings.cosmetics.viewer ? on : off;
            default -> null;
        };
    }

    private static String formatPercent(float value) {
        // Rounds to a whole percent: 0.755 becomes "76%".
        return Math.round(value * 100.0F) + "%";
    }

}
