package org.example.hud;

import org.example.Localization;
import org.example.game.Ranks;
import org.example.render.Canvas;

/** Rank-badge drawing plus the localized rank label. */
final class BadgeRenderer {
    private BadgeRenderer() {}

    /** Localized uppercase label of a rank tier. */
    static String rankLabel(int rank) {
        // Locale.ROOT keeps the upper-casing independent of the device's default locale.
        return Localization.translate(Ranks.rankKey(rank)).toUpperCase(java.util.Locale.ROOT);
    }

    private static final int SHADOW_COLOR = 0x2A1A10, HIGHLIGHT_COLOR = 0xFFF8EC;
    
    /** Draws a rank badge with all five dots lit and no animation. */
    static void drawBadge(Canvas canvas, float cx, float cy, float size, int rank, float alpha) {
        // Only the default emblem branch reads `stars`, so 5 matters only for ranks outside 0-5.
        drawBadgeLevel(canvas, cx, cy, size, rank, 5, alpha, 0);
    }
        
    /** Draws a rank badge: ribbon, per-rank emblem and, for higher ranks, wings, crown and aura. */
    static void drawBadgeLevel(Canvas canvas, float cx, float cy, float size, int rank, int stars, float alpha, float time) {
        // Nearly invisible badges skip all the triangle and quad work.
        if (alpha <= 0.01f) return;
        int fill = Ranks.rankColor(rank), trim = Ranks.rankAccent(rank);
        float bodyH = size * 0.78f;
        
        // Aura from rank 5: a slowly turning starburst of rays around the ribbon.
        if (rank >= 5) drawStarburst(canvas, cx, cy - size * 0.05f, size, trim, alpha, time);
        
        // Wings from rank 3, wider from rank 4.
        if (rank >= 3) drawFlare(canvas, cx, cy - size * 0.18f, size, rank >= 4 ? 1.25f : 0.85f, trim, fill, alpha);
        
        // Drop shadow, dark outline, accent border, then the fill
        drawBanner(canvas, cx + size * 0.06f, cy + size * 0.10f, bodyH * 1.08f, size * 1.08f, 0x000000, 0.28f * alpha);
        // Later calls paint over earlier ones. The outline is 1.10x and the fill 0.80x of the
        // accent layer, so the accent shows as a border ring between them.
        drawBanner(canvas, cx, cy, bodyH * 1.10f, size * 1.10f, SHADOW_COLOR, 0.85f * alpha);
        drawBanner(canvas, cx, cy, bodyH, size, trim, alpha);
        drawBanner(canvas, cx, cy, bodyH * 0.80f, size * 0.80f, fill, alpha);
        
        // Gloss: a light band across the top of the ribbon, slightly lower on the left
        canvas.fillQuad(cx - bodyH * 0.8f, cy - size * 0.80f, cx - bodyH * 0.8f, cy - size * 0.20f, cx + bodyH * 0.8f, cy - size * 0.32f, cx + bodyH * 0.8f, cy - size * 0.80f, 0xFFFFFF, 0.22f * alpha);
        
        // Per-rank emblem
        float ink_t = Math.max(1.5f, size * 0.16f);
        // Ranks outside 0-5, including negative ones, fall to the default dots. A rank above 5
        // gets the dots together with the aura, wings and crown.
        switch (rank) {
            // rank 0: a plain stripe
            case 0 -> canvas.fillRect(cx - bodyH * 0.5f, cy - ink_t / 2f, bodyH, ink_t, HIGHLIGHT_COLOR, alpha);
            // rank 1: one chevron
            case 1 -> drawSideTrim(canvas, cx, cy - size * 0.12f, bodyH * 0.5f, size * 0.3f, ink_t, alpha);
            // rank 2: two stacked chevrons
            case 2 -> {
                drawSideTrim(canvas, cx, cy - size * 0.28f, bodyH * 0.5f, size * 0.26f, ink_t, alpha);
                drawSideTrim(canvas, cx, cy + size * 0.12f, bodyH * 0.5f, size * 0.26f, ink_t, alpha);
            }
            // ranks 3-5: a ring with a vertical bar through it
            case 3, 4, 5 -> {
                canvas.fillCircle(cx, cy - size * 0.08f, size * 0.34f, HIGHLIGHT_COLOR, alpha);
                canvas.fillCircle(cx, cy - size * 0.08f, size * 0.17f, fill, alpha);
                canvas.strokeLine(cx, cy - size * 0.56f, cx, cy + size * 0.4f, ink_t * 0.6f, HIGHLIGHT_COLOR, alpha);
            }
            // any other rank: five dots, the first `stars` of them lit
            default -> {
                // The 1.2 minimum radius keeps the dots visible on very small badges.
                float dot_r = Math.max(1.2f, size * 0.1f), dot_gap = dot_r * 2.8f;
                // Centres five dots: the first sits two gaps left of cx and the last two gaps
                // right. With gap = 2.8r that is cx - 5.6r to cx + 5.6r.
                float dot_x0 = cx - dot_gap * 4f / 2f;
                for (int s = 0; s < 5; s++) {
                    boolean on = s < stars;
                    canvas.fillDot(dot_x0 + s * dot_gap, cy - size * 0.10f, dot_r, on ? HIGHLIGHT_COLOR : SHADOW_COLOR, on ? alpha : 0.35f * alpha);
                }
            }
        }
        
        // Crown above the ribbon from rank 2, pale gold from rank 5
        if (rank >= 2) drawTicks(canvas, cx, cy - size * 1.10f, size, rank >= 5 ? 0xFFF0A0 : trim, alpha);
    }

    /** Ribbon shape: a rectangle with a pointed bottom, drawn as two quads and a triangle. */
    private static void drawBanner(Canvas canvas, float cx, float cy, float bodyH, float w, int color, float alpha) {
        // The straight part ends 0.25w below centre, and the point reaches cy + w.
        float shoulder_y = cy + w * 0.25f;
        canvas.fillQuad(cx - bodyH, cy - w, cx - bodyH, shoulder_y, cx + bodyH, shoulder_y, cx + bodyH, cy - w, color, alpha);
        canvas.fillQuad(cx - bodyH, shoulder_y, cx - bodyH * 0.55f, cy + w * 0.72f, cx, cy + w, cx + bodyH, shoulder_y, color, alpha);
        // The quad above covers the left half of the point. This triangle fills the right half.
        canvas.fillTriangle(cx + bodyH, shoulder_y, cx, cy + w, cx + bodyH * 0.55f, cy + w * 0.72f, color, alpha);
    }

    /** A chevron: two strokes meeting below the centre. */
    private static void drawSideTrim(Canvas canvas, float cx, float cy, float armX, float armY, float thickness, float alpha) {
        canvas.strokeLine(cx - armX, cy, cx, cy + armY, thickness, HIGHLIGHT_COLOR, alpha);
        canvas.strokeLine(cx, cy + armY, cx + armX, cy, thickness, HIGHLIGHT_COLOR, alpha);
    }
    
    /** A crown: a band, three spikes and a dark line along its bottom edge. */
    private static void drawTicks(Canvas canvas, float cx, float baseY, float size, int color, float alpha) {
        float halfW = size * 0.5f, halfH = size * 0.3f;
        canvas.fillRect(cx - halfW, baseY, halfW * 2f, halfH * 0.45f, color, alpha);
        
        // three spikes, the middle one taller
        for (int s = -1; s <= 1; s++) {
            float sx = cx + s * halfW * 0.72f, spH = halfH * (s == 0 ? 1.1f : 0.8f);
            // The spike bases sit 1 unit below baseY, inside the band, so no seam shows between
            // spike and band.
            canvas.fillTriangle(sx - halfW * 0.3f, baseY + 1f, sx, baseY - spH, sx + halfW * 0.3f, baseY + 1f, color, alpha);
        }
        canvas.fillRect(cx - halfW, baseY + halfH * 0.45f, halfW * 2f, Math.max(1f, halfH * 0.12f), 0x2A1A10, 0.5f * alpha);
    }

    /**
     * Twelve rays alternate long (1.9x) and short (1.55x), each 0.26 rad wide at its outer end.
     * The burst turns 0.35 rad per unit of `time`.
     */
    private static void drawStarburst(Canvas canvas, float cx, float cy, float size, int color, float alpha, float time) {
        int rays = 12;
        for (int i = 0; i < rays; i++) {
            double angle = i * Math.PI * 2 / rays + time * 0.35;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            float cos1 = (float) Math.cos(angle + 0.13), sin1 = (float) Math.sin(angle + 0.13);
            float inner = size * 0.6f, outer = size * (i % 2 == 0 ? 1.9f : 1.55f);
            canvas.fillTriangle(cx + cos * inner, cy + sin * inner, cx + cos1 * outer, cy + sin1 * outer, cx + (float) Math.cos(angle - 0.13) * outer, cy + (float) Math.sin(angle - 0.13) * outer, color, 0.4f * alpha);
        }
    }

    private static void drawFlare(Canvas canvas, float cx, float cy, float size, float strength, int baseColor, int tipColor, float alpha) {
        // wing = -1 draws the left wing and +1 the mirrored right wing.
        for(int wing = -1; wing <= 1; wing += 2) {
            // each wing: three overlapping triangles, each lower and shorter than the last
            for(int i = 0; i < 3; i++) {
                // With strength 1.25 the three lengths are about 1.69, 1.42 and 1.14 times size.
                // Later triangles are blended towards tipColor with weights 0.35 and 0.70.
                float length = size * strength * (1.35f - i * 0.22f), half = size * (0.12f + i * 0.30f);
                float baseX = cx + wing * size * 0.45f;
                canvas.fillTriangle(baseX, cy + half - size * 0.22f, cx + wing * (size * 0.5f + length), cy + half - size * 0.5f + i * size * 0.12f, baseX, cy + half + size * 0.18f, i == 0 ? baseColor : Canvas.blend(baseColor, tipColor, i * 0.35f), alpha);
            }
        }
    }
}
