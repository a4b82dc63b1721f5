/*
 * Draws crosshair-style weapon icons on a Canvas. styleFor picks an IconStyle from the weapon's
 * enum name, and drawStyle stores canvas, center, color, scale, alpha, thickness and dot variant
 * in fields that every private helper reads, so the helpers only work inside a drawStyle call.
 * Icons swell and fade with context.kick and breathe with a sine of context.time, and several
 * react to weapon charge, pump stage or profile level. drawAllIcons lays them all out in one
 * labelled row.
 */
package org.example.hud;

import org.example.render.Canvas;

final class WeaponIconRenderer {
    enum IconStyle { DOTS, SPREAD_RING, CHEVRON, FINE_CROSS, BRACKETS, RUNE_RING, HORN_ARC, CHAIN_LINKS, LEAF, SQUARE, GENERIC }

    private static final float PI_FLOAT = (float) Math.PI;

    private static final int SHADOW_COLOR = 0x0C0704;

    private final Game context;
    private float centerX;
    private float centerY;
    private Canvas canvas;
    private int color;
    private float alpha;
    private float ringScale = 1.0f;
    /**
     * From crossDot: 1 overlays an extra center disc after the style, and 2 makes drawDisc skip
     * discs at the center.
     */
    private int variant;
    private float scale;

    WeaponIconRenderer(Game context) {
        this.context = context;
    }

    static IconStyle styleFor(Game.Weapon weapon) {
        // Matches on the constant's name, so an unlisted or renamed Weapon constant gets GENERIC.
        return switch (weapon.name()) {
            case "RIFLE" -> IconStyle.DOTS;
            case "SHOTGUN" -> IconStyle.SPREAD_RING;
            case "ROCKET" -> IconStyle.CHEVRON;
            case "SNIPER" -> IconStyle.FINE_CROSS;
            case "GRAPPLE" -> IconStyle.BRACKETS;
            case "FORCE" -> IconStyle.RUNE_RING;
            case "HORN" -> IconStyle.HORN_ARC;
            case "CHAIN" -> IconStyle.CHAIN_LINKS;
            case "SEED" -> IconStyle.LEAF;
            case "STONE" -> IconStyle.SQUARE;
            default -> IconStyle.GENERIC;
        };
    }

    void drawWeaponIcon(Canvas canvas, float baseScale, float cx, float cy, Game.Weapon weapon, int lineColor, int activeColor) {
        drawStyle(canvas, baseScale, cx, cy, styleFor(weapon), lineColor, activeColor);
    }

    void drawAllIcons(Canvas canvas, float baseScale) {
        Game.Weapon[] weapons = Game.Weapon.values();
        // One extra slot holds GENERIC; dividing by count + 1 leaves a slot of margin at each end,
        // e.g. 10 weapons give 11 icons spaced width/12 apart.
        int count = weapons.length + 1;
        float y = canvas.height() * 0.30f;
        float slot = canvas.width() / (float) (count + 1);
        for (int i = 0; i < count; i++) {
            float x = slot * (i + 1);
            IconStyle style = i < weapons.length ? styleFor(weapons[i]) : IconStyle.GENERIC;
            int active = i < weapons.length ? Canvas.lerpColor(weapons[i].color, 0xE8DCC0, 0.35f) : 0xE8DCC0;
            // drawStyle reads kick, so zeroing it draws every preview at rest size and full alpha;
            // the saved value is put back after each icon.
            float savedGlow = context.kick;
            context.kick = 0;
            drawStyle(canvas, baseScale, x, y, style, 0xF0E7D4, active);
            context.kick = savedGlow;
            String label = i < weapons.length ? weapons[i].label() : "GENERIC";
            float labelSize = canvas.fitFontSize(label, 11f * baseScale, slot - 8f * baseScale);
            canvas.drawCenteredText(label, x, y + 40f * baseScale, labelSize, 0xF0E7D4, 0.9f, 1, 0.04f);
        }
    }

    private void drawStyle(Canvas canvas, float baseScale, float cx, float cy, IconStyle style, int lineColor, int activeColor) {
        this.canvas = canvas;
        centerX = cx;
        centerY = cy;
        color = lineColor;
        // Glow is kick clamped to 0..1: at 0.5 the scale gains 11.25% and alpha falls to 0.725; at
        // 1 the icon is 45% larger at alpha 0.45.
        float glowBoost = Math.clamp(context.kick, 0, 1);
        UxSettings ux = context.settings.cosmetics;
        float sizeMul = ux.crossSize;
        scale = baseScale * (1f + 0.45f * glowBoost * glowBoost) * sizeMul;
        alpha = 1f - 0.55f * glowBoost;
        ringScale = ux.crossThickness;
        variant = ux.crossDot;
        // Phase swings between 0 and 1 at 6 rad per second of game time; the +3 for an inactive
        // player pushes every phase-driven gap or radius outward, e.g. drawDots' gap goes from 6–7
        // to 9–10 scaled units.
        float animPhase = 0.5f + 0.5f * (float) Math.sin(context.time * 6f) + (context.isPlayerActive() ? 0 : 3);
        switch (style) {
            case DOTS -> drawDots(animPhase, activeColor);
            case SPREAD_RING -> drawSpreadRing(animPhase, activeColor);
            case CHEVRON -> drawChevron(animPhase, activeColor);
            case FINE_CROSS -> drawFineCross(animPhase, activeColor);
            case BRACKETS -> drawBrackets(animPhase, activeColor);
            case RUNE_RING -> drawRuneRing(animPhase, activeColor);
            case HORN_ARC -> drawHornArc(animPhase, activeColor);
            case CHAIN_LINKS -> drawChainLinks(animPhase, activeColor);
            case LEAF -> drawLeaf(animPhase, activeColor);
            case SQUARE -> drawSquare(animPhase, activeColor);
            default -> drawGeneric(animPhase, activeColor);
        }
        if (variant == 1) {
            variant = 0;
            drawDisc(cx, cy, 1.8f * scale, activeColor);
            variant = 1;
        }
    }

    /**
     * Shadow first, 1.6 scaled units wider at half opacity, then the colored line; width follows
     * crossThickness and both opacities follow the glow alpha.
     */
    private void drawSegment(float x1, float y1, float x2, float y2, float width, int shade, float opacity) {
        float w = width * ringScale;
        canvas.strokeLine(x1, y1, x2, y2, w + 1.6f * scale, SHADOW_COLOR, 0.50f * opacity * alpha);
        canvas.strokeLine(x1, y1, x2, y2, w, shade, 0.94f * opacity * alpha);
    }

    private void drawStrokedLine(float cx, float cy, float radius, float width, float a, float b, int shade, float opacity) {
        float w = width * ringScale;
        canvas.strokeArc(cx, cy, radius, w + 1.6f * scale, a, b, SHADOW_COLOR, 0.45f * opacity * alpha);
        canvas.strokeArc(cx, cy, radius, w, a, b, shade, 0.94f * opacity * alpha);
    }

    private void drawDisc(float cx, float cy, float radius, int fill) {
        // With variant 2 any disc within half a unit of the icon center is skipped; the radius
        // grows with the square root of ringScale, so thickness 4 doubles it.
        if (variant == 2 && Math.abs(cx - centerX) < 0.5f && Math.abs(cy - centerY) < 0.5f) return;
        float r = radius * (float) Math.sqrt(ringScale);
        canvas.fillCircle(cx, cy, r + 0.9f * scale, SHADOW_COLOR, 0.45f * alpha);
        canvas.fillCircle(cx, cy, r, fill, alpha);
    }

    private void drawTicks(float gap, float length, float width, int shade, float opacity) {
        // Ticks point along -y (i 0), +y (1), -x (2) and +x (3), each running from gap to gap +
        // length out from the center.
        for (int i = 0; i < 4; i++) {
            float dx = (i == 2 ? -1 : i == 3 ? 1 : 0);
            float dy = (i == 0 ? -1 : i == 1 ? 1 : 0);
            drawSegment(centerX + dx * gap, centerY + dy * gap, centerX + dx * (gap + length), centerY + dy * (gap + length), width, shade, opacity);
        }
    }

    private void drawDots(float time, int active) {
        drawTicks((6f + time) * scale, 7f * scale, 2f * scale, color, 1f);
        drawDisc(centerX, centerY, 1.7f * scale, active);
    }

    private void drawSpreadRing(float time, int active) {
        float radius = (21f + time * 1.6f) * scale;
        // Shotgun charge tightens the ring by up to 35%: charge 0.5 gives 0.825, and charge 1 or
        // more gives 0.65.
        if (context.chargeAmount > 0 && context.chargingWeapon == Game.Weapon.SHOTGUN) {
            radius *= 1f - 0.35f * Math.min(1, context.chargeAmount);
        }
        drawStrokedLine(centerX, centerY, radius, 1.6f * scale, 0, (float) (Math.PI * 2), color, 0.8f);
        for (int i = 0; i < 4; i++) {
            float ang = i * PI_FLOAT / 2f;
            float cos = (float) Math.cos(ang);
            float sin = (float) Math.sin(ang);
            drawSegment(centerX + cos * (radius - 4f * scale), centerY + sin * (radius - 4f * scale),
                    centerX + cos * (radius + 3f * scale), centerY + sin * (radius + 3f * scale),
                    2f * scale, color, 1f);
        }
        drawDisc(centerX, centerY, 2f * scale, active);
    }

    private void drawChevron(float time, int active) {
        float tip = (5f + time * 0.6f) * scale;
        float outer = 10f * scale;
        float inner = 6f * scale;
        // shown is the number of lit chevrons: the pump stage while the rocket charges, otherwise
        // 1. The first lit one keeps the line color, later ones take the active color, and unlit
        // ones fall to 0.35 opacity.
        int shown = context.chargeAmount > 0 && context.chargingWeapon == Game.Weapon.ROCKET
                ? context.weaponCtl.getPumpStage() : 1;
        for (int i = 0; i < 3; i++) {
            float barrel = centerY + tip + i * 7 * scale;
            boolean lit = i < shown;
            int shade = lit ? (i == 0 ? color : active) : color;
            float opacity = lit ? 1f : 0.35f;
            // With shown 1 only the first chevron is drawn; any other count draws all three, dim
            // ones included.
            if (i <= 0 || lit || shown != 1) {
                drawSegment(centerX - outer, barrel + inner, centerX, barrel, 2.2f * scale, shade, opacity);
                drawSegment(centerX, barrel, centerX + outer, barrel + inner, 2.2f * scale, shade, opacity);
            }
        }
        // Fuse bars start 9 scaled units past the last lit chevron, e.g. shown 3 puts them 14
        // units further than shown 1, and shown 0 counts as 1; they taper in width and opacity.
        float fuse = centerY + tip + (Math.max(1, shown) - 1) * 7 * scale + inner + 9f * scale;
        for (int i = 0; i < 3; i++) {
            float y = fuse + i * 8 * scale;
            float halfWidth = (6f - i * 1.5f) * scale;
            drawSegment(centerX - halfWidth, y, centerX + halfWidth, y, 1.6f * scale, color, 0.85f - i * 0.2f);
        }
        drawDisc(centerX, centerY, 1.8f * scale, active);
    }

    private void drawFineCross(float time, int active) {
        float gap = (5f + time * 0.5f) * scale;
        float length = 16f * scale;
        drawTicks(gap, length, 1.2f * scale, color, 0.95f);
        float scopeRadius = 13f * scale;
        drawStrokedLine(centerX, centerY, scopeRadius, 1.1f * scale, 0, (float) (Math.PI * 2), color, 0.35f);
        // Sniper charge fills the scope ring from angle -π/2, e.g. 0.25 draws a quarter arc;
        // charge above 1 caps at a full circle.
        if (context.chargeAmount > 0 && context.chargingWeapon == Game.Weapon.SNIPER) {
            float start = -PI_FLOAT / 2f;
            float sweep = (float) (Math.PI * 2) * Math.min(1, context.chargeAmount);
            drawStrokedLine(centerX, centerY, scopeRadius, 1.8f * scale, start, start + sweep, active, 1f);
        }
        drawDisc(centerX, centerY, 1.3f * scale, active);
    }

    private void drawBrackets(float time, int active) {
        float halfSpan = (14f + time * 0.8f) * scale;
        float arc = 0.62f;
        drawStrokedLine(centerX, centerY, halfSpan, 2.2f * scale, PI_FLOAT - arc, PI_FLOAT + arc, color, 1f);
        drawStrokedLine(centerX, centerY, halfSpan, 2.2f * scale, -arc, arc, color, 1f);
        for (int s = -1; s <= 1; s += 2) {
            for (int sign = -1; sign <= 1; sign += 2) {
                float ang = (s < 0 ? PI_FLOAT : 0f) + sign * arc;
                float ex = centerX + (float) Math.cos(ang) * halfSpan;
                float ey = centerY + (float) Math.sin(ang) * halfSpan;
                // Each of the four arc ends gets a 4-unit serif pointing along x toward the
                // center; s flips its direction between the two arcs.
                drawSegment(ex, ey, ex - s * 4 * scale, ey, 2f * scale, color, 1f);
            }
        }
        drawDisc(centerX, centerY, 2f * scale, color);
    }

    private void drawRuneRing(float time, int active) {
        boolean stopped = context.camera.cameraDebug;
        // With the camera debug flag set, the ring keeps a fixed radius, ignores the phase, spins
        // 2.2 instead of 0.7 times the game clock and takes the active color.
        float ringRadius = (stopped ? 12f : 17f + time * 0.8f) * scale;
        float spin = context.time * (stopped ? 2.2f : 0.7f);
        for (int i = 0; i < 3; i++) {
            // Arcs a third of a turn apart, each trimmed 0.18 rad at both ends, leave gaps where
            // the radial ticks sit at each arc's start angle.
            float ang = spin + i * 2 * PI_FLOAT / 3f;
            drawStrokedLine(centerX, centerY, ringRadius, 2f * scale, ang + 0.18f, ang + 2 * PI_FLOAT / 3f - 0.18f,
                    stopped ? active : color, 0.9f);
            float cos = (float) Math.cos(ang);
            float sin = (float) Math.sin(ang);
            drawSegment(centerX + cos * (ringRadius - 4f * scale), centerY + sin * (ringRadius - 4f * scale),
                    centerX + cos * (ringRadius + 4f * scale), centerY + sin * (ringRadius + 4f * scale),
                    1.8f * scale, active, 1f);
        }
        drawDisc(centerX, centerY, 1.8f * scale, active);
    }

    private void drawHornArc(float time, int active) {
        float radius = (20f + time) * scale;
        // Both arcs are centered on a pivot 6 scaled units off the center in y; the inner one has
        // 62% of the radius and is drawn at 60% opacity.
        drawStrokedLine(centerX, centerY + 6f * scale, radius, 2f * scale, -2.4207964f, -0.72079635f, color, 1f);
        drawStrokedLine(centerX, centerY + 6f * scale, radius * 0.62f, 1.6f * scale, -2.2707963f, -0.8707964f, color, 0.6f);
        // The crossbar sits 0.18 of the radius plus 6 scaled units past the pivot, so it drifts
        // outward as the phase grows the radius.
        float ty = centerY + 6f * scale + radius * 0.18f;
        drawSegment(centerX - 5f * scale, ty + 6f * scale, centerX + 5f * scale, ty + 6f * scale, 1.6f * scale, color, 0.6f);
        drawDisc(centerX, centerY, 1.8f * scale, active);
    }

    private void drawChainLinks(float time, int active) {
        float shift = (11f + time * 0.8f) * scale;
        float gap = 6f * scale;
        for (int i = -1; i <= 1; i += 2) {
            float x = centerX + i * shift;
            float halfWidth = 3f * scale;
            float long_ = 3.6f * scale;
            // Each link is two half-circles of radius long_ at x ∓ halfWidth joined by two
            // straight segments, 13.2 scaled units wide overall.
            drawStrokedLine(x - halfWidth, centerY, long_, 1.8f * scale, PI_FLOAT / 2f, PI_FLOAT * 3f / 2f, color, 1f);
            drawStrokedLine(x + halfWidth, centerY, long_, 1.8f * scale, -PI_FLOAT / 2f, PI_FLOAT / 2f, color, 1f);
            drawSegment(x - halfWidth, centerY - long_, x + halfWidth, centerY - long_, 1.8f * scale, color, 1f);
            drawSegment(x - halfWidth, centerY + long_, x + halfWidth, centerY + long_, 1.8f * scale, color, 1f);
            if (i < 0) {
                drawSegment(x + halfWidth + long_, centerY, centerX - 2.5f * scale, centerY, 1.4f * scale, color, 0.6f);
            } else {
                drawSegment(centerX + 2.5f * scale, centerY, x - halfWidth - long_, centerY, 1.4f * scale, color, 0.6f);
            }
        }
        drawDisc(centerX, centerY, 1.8f * scale, active);
    }

    private void drawLeaf(float time, int active) {
        float bulge = 1f + time * 0.05f;
        float radius = 15f * scale * bulge;
        float span = 9f * scale * bulge;
        // span / radius is always 0.6 because both scale with bulge, so acos stays defined; the
        // half-angle of about 0.93 rad lands both ends of each arc on the line y = centerY.
        float arc = (float) Math.acos(span / radius);
        drawStrokedLine(centerX, centerY + span, radius, 2f * scale, -PI_FLOAT / 2f - arc, -PI_FLOAT / 2f + arc, color, 1f);
        drawStrokedLine(centerX, centerY - span, radius, 2f * scale, PI_FLOAT / 2f - arc, PI_FLOAT / 2f + arc, color, 1f);
        // reach is each tip's distance from the center, 12 scaled units for radius 15 and span 9;
        // the midrib covers 70% of it on each side, with a 3-unit gap at the center.
        float reach = (float) Math.sqrt(radius * radius - span * span);
        drawSegment(centerX - reach * 0.7f, centerY, centerX - 3f * scale, centerY, 1.3f * scale, active, 0.9f);
        drawSegment(centerX + 3f * scale, centerY, centerX + reach * 0.7f, centerY, 1.3f * scale, active, 0.9f);
        // radius - span is how far the second arc bulges past the center line; the bar sits 8
        // scaled units beyond it.
        float bottom = centerY + radius - span + 8f * scale;
        drawSegment(centerX - 4f * scale, bottom, centerX + 4f * scale, bottom, 1.6f * scale, color, 0.7f);
        drawDisc(centerX, centerY, 1.8f * scale, active);
    }

    private void drawSquare(float time, int active) {
        int rank = context.profile.level;
        // Level widens the corners by 0.25 scaled units per level, capped at 8 from level 32.
        float size = (9f + time * 0.8f + Math.min(8f, rank * 0.25f)) * scale;
        float corner = 5f * scale;
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dy = -1; dy <= 1; dy += 2) {
                float px = centerX + dx * size;
                float py = centerY + dy * size;
                drawSegment(px, py, px - dx * corner, py, 2f * scale, color, 1f);
                drawSegment(px, py, px, py - dy * corner, 2f * scale, color, 1f);
            }
        }
        float tile = 2.2f * scale;
        // The tile is filled directly, not via drawDisc, so crossDot 2 and crossThickness leave it
        // alone; it takes the active color once level is above 0.
        canvas.fillRect(centerX - tile - scale, centerY - tile - scale, 2f * (tile + scale), 2f * (tile + scale),
                SHADOW_COLOR, 0.45f * alpha);
        canvas.fillRect(centerX - tile, centerY - tile, 2f * tile, 2f * tile, rank > 0 ? active : color, alpha);
    }

    private void drawGeneric(float time, int active) {
        drawTicks((7f + time) * scale, 6f * scale, 2f * scale, color, 1f);
        float dotRadius = 3f * scale;
        // A ring outline stands in for the center disc, so crossDot 2 does not hide it.
        canvas.strokeCircle(centerX, centerY, dotRadius + scale, SHADOW_COLOR, 0.45f * alpha);
        canvas.strokeCircle(centerX, centerY, dotRadius, active, alpha);
    }
}
