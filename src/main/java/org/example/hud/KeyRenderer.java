/*
 * Paints on-screen key prompts on a Canvas. It sizes and draws a cell for an input code, which may
 * be a keyboard key, a mouse button or wheel, a gamepad button, stick or d-pad, or one of the
 * negative pseudo-codes, built only from rectangles, triangles, circles and text. It also lays out
 * text in which tokens are swapped for such cells. getKeyWidth and drawKeyCell branch on the code
 * in the same order, so the width a caller advances by matches what gets drawn. Formatted text
 * goes through layoutFormatted, which both measures and draws; centred and right-aligned variants
 * run it twice, first with render off to learn the width.
 */
package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

final class KeyRenderer {
    /**
     * Badge fills for gamepad codes 500, 501, 502 and 503 in drawKeyIcon, picked in that order.
     */
    static final int COLOR_RED    = 0x5FC24A;
    static final int COLOR_YELLOW = 0xE0523A;
    static final int COLOR_GREEN  = 0x3D8EE8;
    static final int COLOR_BLUE   = 0xF2C230;
    /**
     * Pseudo-codes handled before any KeyBindings2 lookup in getKeyWidth and drawKeyCell; -1,
     * handled even earlier, means no key and gives a zero-width, undrawn cell.
     */
    static final int CODE_WIDE = -100;
    static final int CODE_MOUSE = -101;
    static final int CODE_EMPTY = -102;
    static final int CODE_ARROWS = -103;
    /**
     * Shared body colours; COLOR_KEY_FACE is also the highlight fill on mouse-style glyphs and
     * badges.
     */
    static final int COLOR_OUTLINE   = 0xF6EFE2;
    static final int COLOR_KEY_SHADOW = 0xD3C6AD;
    static final int COLOR_DARK_EDGE  = 0x16110C;
    static final int COLOR_ICON      = 0x221B14;
    static final int COLOR_ORANGE    = 0xFFC24A;
    static final int COLOR_KEY_FACE  = 0xF08C1E;

    private KeyRenderer() {}

    /**
     * Mouse-wheel codes and CODE_ARROWS share the mouse-style glyph with mouse buttons but get
     * extra width on the right for their wedges.
     */
    private static boolean isSpecialCode(int keyCode) {
        return KeyBindings2.isMouseWheel(keyCode) || keyCode == CODE_ARROWS;
    }

    /**
     * Returns the cell width for a code at the given height; drawKeyCell calls this and draws into
     * exactly that width, so any new case must be added to both in the same branch order.
     */
    static float getKeyWidth(Canvas canvas, int keyCode, float size) {
        if (keyCode == -1) return 0;
        if (keyCode == CODE_WIDE) return size * 1.15f;
        if (keyCode == CODE_MOUSE || keyCode == CODE_EMPTY) return size;
        // The mouse-style glyph is drawn at 1.12 times size, so its width is computed from that
        // scaled size too.
        if (KeyBindings2.isMouseButton(keyCode) || isSpecialCode(keyCode)) return getModifierWidth(keyCode, size * 1.12f);
        if (KeyBindings2.isGamepadButton(keyCode)) {
            String label = KeyBindings2.getGamepadLabel(keyCode);
            // One-character or missing labels use a square cell; longer ones grow with the text.
            // For example, size 20 and a label measuring 30 gives max(27, 40) = 40.
            return label == null || label.length() == 1 ? size
                    : Math.max(size * 1.35f, canvas.measureText(label, size * 0.5f, 1, 0.02f) + size * 0.5f);
        }
        // Codes with a function index draw a wedge instead of text and so need only a square cell.
        if (getFunctionIndex(keyCode) >= 0) return size;
        if (keyCode == 32) return size * 2.4f;
        String label = KeyBindings2.getKeyName(keyCode);
        // Ordinary keys take the larger of a per-code minimum and the label's measured width plus
        // half a cell of padding. For example, size 20, factor 1 and a 4-char label (text size
        // 7.6) measuring 18 gives max(20, 28) = 28.
        return Math.max(size * getWidthFactor(keyCode), canvas.measureText(label, getLabelWidth(label, size), 1, 0.03f) + size * 0.5f);
    }

    /**
     * Minimum width multipliers for specific codes; every other code has a floor of one cell
     * height.
     */
    private static float getWidthFactor(int keyCode) {
        return switch (keyCode) {
            case 340, 344, 335, 280, 257, 259 -> 1.9f;
            case 256, 258, 345, 341, 346, 342 -> 1.45f;
            default -> 1f;
        };
    }

    /**
     * Returns a text size, not a width: 0.56 of size for one character, 0.44 for two or three,
     * 0.38 for longer labels.
     */
    private static float getLabelWidth(String text, float size) {
        return text.length() <= 1 ? size * 0.56f : text.length() <= 3 ? size * 0.44f : size * 0.38f;
    }

    /**
     * Maps four codes to 0 to 3 and all others to -1. drawKeyCell turns the index into the angle
     * PI/2 times (index - 1): 0 gives -PI/2, 1 gives 0, 2 gives PI/2 and 3 gives PI.
     */
    private static int getFunctionIndex(int keyCode) {
        return keyCode == 265 ? 0 : keyCode == 262 ? 1 : keyCode == 264 ? 2 : keyCode == 263 ? 3 : -1;
    }

    /**
     * Draws one key cell at (x, y) with height size and returns its width, or 0 with nothing drawn
     * for -1, so callers can advance their pen by the result.
     */
    static float drawKeyCell(Canvas canvas, int keyCode, float x, float y, float size, float alpha) {
        if (keyCode == -1) return 0;
        float width = getKeyWidth(canvas, keyCode, size);
        canvas.drawCellBase(x, y, width, size);
        if (keyCode == CODE_WIDE) {
            drawArrowKey(canvas, x, y, width, size, alpha);
        } else if (keyCode == CODE_MOUSE || keyCode == CODE_EMPTY) {
            drawMouseButton(canvas, keyCode == CODE_MOUSE, x, y, size, alpha);
        } else if (KeyBindings2.isMouseButton(keyCode) || isSpecialCode(keyCode)) {
            // The mouse-style glyph is drawn 1.12 times taller and raised by 0.06 of size so it
            // sits centred in a cell of the unscaled height.
            drawModifierKey(canvas, keyCode, x, y - size * 0.06f, size * 1.12f, alpha);
        } else if (KeyBindings2.isGamepadButton(keyCode)) {
            drawKeyIcon(canvas, keyCode, x, y, width, size, alpha);
        } else {
            // Only the ordinary-key path paints the bevelled keycap; special glyphs supply their
            // own bodies.
            drawKeyBevel(canvas, x, y, width, size, alpha);
            float textY = y + size * 0.42f;
            int functionIndex = getFunctionIndex(keyCode);
            if (functionIndex >= 0) {
                // Wedge angle from the function index: index 1 points along +x, and each step
                // rotates a quarter turn.
                drawWedge(canvas, x + width / 2f, textY, size * 0.24f,
                        (float) (Math.PI / 2 * (functionIndex - 1)), COLOR_ICON, alpha);
            } else if (keyCode == 32) {
                // Bracket icon: a horizontal bar plus two uprights at its ends, each rising 0.15
                // of size above it; bar thickness never falls below 1.2.
                float barW = size * 0.8f;
                float barX = x + (width - barW) / 2f;
                float barY = textY + size * 0.07f;
                float barH = Math.max(1.2f, size * 0.08f);
                canvas.fillRect(barX, barY, barW, barH, COLOR_ICON, alpha);
                canvas.fillRect(barX, barY - size * 0.15f, barH, barH + size * 0.15f, COLOR_ICON, alpha);
                canvas.fillRect(barX + barW - barH, barY - size * 0.15f, barH, barH + size * 0.15f, COLOR_ICON, alpha);
            } else {
                String label = KeyBindings2.getKeyName(keyCode);
                float labelSize = getLabelWidth(label, size);
                // Raising text by 0.41 of its size is the offset used throughout this class to
                // centre a label on a point.
                canvas.drawTextCentered(label, x + width / 2f, textY - 0.41f * labelSize, labelSize, COLOR_ICON, alpha, 1, 0.03f);
            }
        }
        return width;
    }

    /**
     * Four layers, back to front: a shadow offset downward in colour 0 at 28% alpha, a dark rim, a
     * shadow-coloured face inset by at least 1 unit, then the light face.
     */
    private static void drawKeyBevel(Canvas canvas, float x, float y, float w, float size, float alpha) {
        float radius = size * 0.16f;
        float inset = Math.max(1f, size * 0.065f);
        float h = size * 0.95f;
        drawRoundedRect(canvas, x, y + size * 0.07f, w, h, radius, 0, alpha * 0.28f);
        drawRoundedRect(canvas, x, y, w, h, radius, COLOR_DARK_EDGE, alpha * 0.85f);
        drawRoundedRect(canvas, x + inset, y + inset, w - 2 * inset, h - 2 * inset, radius * 0.8f, COLOR_KEY_SHADOW, alpha);
        // The top face is 0.1 of size shorter than the layer under it, leaving a strip of
        // COLOR_KEY_SHADOW along the bottom as the key's lip.
        drawRoundedRect(canvas, x + inset, y + inset, w - 2 * inset, h - 2 * inset - size * 0.1f, radius * 0.8f, COLOR_OUTLINE, alpha);
    }

    /**
     * Width of the mouse-style glyph for an already scaled size. For example, size 20 gives 14.4
     * for the body, 22.4 for special codes with wedges, and 17.2 for codes 403 and 404, whose body
     * is shifted right by the same 0.14 share in drawModifierKey.
     */
    private static float getModifierWidth(int keyCode, float size) {
        float width = size * 0.72f;
        if (isSpecialCode(keyCode)) return width + size * 0.4f;
        if (keyCode == 403 || keyCode == 404) return width + size * 0.14f;
        return width;
    }

    /**
     * Draws a mouse-shaped body with optional highlighted upper halves, a shaft, side wedges and a
     * number badge, all chosen from the code; size here is already the 1.12 times scaled height.
     */
    private static void drawModifierKey(Canvas canvas, int keyCode, float x, float y, float size, float alpha) {
        // Codes 403 and 404 shift the body right to leave room for the badge drawn at x.
        float rightShift = (keyCode == 403 || keyCode == 404) ? size * 0.14f : 0;
        float w = size * 0.72f;
        float startX = x + rightShift;
        float centerX = startX + w / 2f;
        drawKeyBase(canvas, startX, y, w, size, alpha);
        float inset = Math.max(1f, size * 0.065f);
        float dividerY = y + size * 0.46f;
        float dividerH = Math.max(1f, size * 0.05f);
        // The index is the offset from 400 for mouse buttons only; wheel codes and CODE_ARROWS get
        // -1, so they show no tab or badge.
        int modifierIndex = KeyBindings2.isMouseButton(keyCode) ? keyCode - 400 : -1;
        // Index 0 highlights the upper left half and index 1 the upper right half; the half
        // nearest the body's outer corner is rounded.
        if (modifierIndex == 0)
            drawSideTab(canvas, startX + inset, y + inset, w / 2f - inset, dividerY - y - inset, w * 0.3f, true, alpha);
        if (modifierIndex == 1)
            drawSideTab(canvas, centerX, y + inset, w / 2f - inset, dividerY - y - inset, w * 0.3f, false, alpha);
        canvas.fillRect(centerX - dividerH / 2f, y + inset, dividerH, dividerY - y - inset, COLOR_DARK_EDGE, alpha * 0.8f);
        canvas.fillRect(startX + inset, dividerY - dividerH / 2f, w - 2 * inset, dividerH, COLOR_DARK_EDGE, alpha * 0.8f);
        // The shaft is filled with COLOR_KEY_FACE for index 2 and for wheel and arrow codes, and
        // with grey otherwise.
        boolean facingUp = modifierIndex == 2 || isSpecialCode(keyCode);
        float shaftW = w * 0.17f;
        float shaftH = size * 0.17f;
        float shaftY = y + size * 0.13f;
        // Dark outline for the shaft, one divider thickness larger on every side.
        canvas.fillRect(centerX - shaftW / 2f - dividerH, shaftY - dividerH,
                shaftW + 2 * dividerH, shaftH + 2 * dividerH, COLOR_DARK_EDGE, alpha);
        canvas.fillRect(centerX - shaftW / 2f, shaftY, shaftW, shaftH, facingUp ? COLOR_KEY_FACE : 0x8F8676, alpha);
        // Side 0 places a wedge pointing toward -y and side 1 one toward +y. CODE_ARROWS draws
        // both, at 0.20 and 0.52 of the height, while codes 410 and 411 draw only one each.
        for (int side = 0; side < 2; side++) {
            boolean lowerRight = side == 0;
            if (keyCode == CODE_ARROWS || keyCode == (lowerRight ? 410 : 411)) {
                float wedgeX = startX + w + size * 0.2f;
                float wedgeY = y + size * (keyCode == CODE_ARROWS ? (lowerRight ? 0.20f : 0.52f) : (lowerRight ? 0.30f : 0.50f));
                float pointAngle = (float) (lowerRight ? -Math.PI / 2 : Math.PI / 2);
                float wedgeSize = size * (keyCode == CODE_ARROWS ? 0.17f : 0.2f);
                // Each wedge is drawn twice: first in colour 0 at half alpha, offset by (1, 1.5)
                // as a drop shadow, then in white on top.
                drawWedge(canvas, wedgeX + 1f, wedgeY + 1.5f, wedgeSize, pointAngle, 0, alpha * 0.5f);
                drawWedge(canvas, wedgeX, wedgeY, wedgeSize, pointAngle, 0xFFFFFF, alpha);
            }
        }
        // Index 3 and up get a small tab at the left edge, at 0.66 or 0.50 of the height, and the
        // digit index + 1 on the body. Its width comes from rightShift, which is nonzero only for
        // 403 and 404.
        if (modifierIndex >= 3) {
            float badgeY = y + size * (modifierIndex == 4 ? 0.50f : 0.66f);
            canvas.fillRect(x, badgeY, rightShift + inset * 1.5f, size * 0.17f, COLOR_DARK_EDGE, alpha);
            canvas.fillRect(x + inset * 0.7f, badgeY + inset * 0.7f,
                    rightShift + inset * 0.2f, size * 0.17f - inset * 1.4f, COLOR_KEY_FACE, alpha);
            canvas.drawTextCentered(String.valueOf(modifierIndex + 1), centerX, y + size * 0.56f,
                    size * 0.3f, COLOR_ICON, alpha, 1, 0);
        }
    }

    /**
     * Keycap body without the bottom lip: offset shadow, dark rim, then light face. Corner radii
     * scale with width rather than height.
     */
    private static void drawKeyBase(Canvas canvas, float x, float y, float w, float size, float alpha) {
        float inset = Math.max(1f, size * 0.065f);
        drawRoundedRect(canvas, x, y + size * 0.06f, w, size * 0.96f, w * 0.3f, 0, alpha * 0.28f);
        drawRoundedRect(canvas, x, y, w, size * 0.96f, w * 0.3f, COLOR_DARK_EDGE, alpha * 0.85f);
        drawRoundedRect(canvas, x + inset, y + inset, w - 2 * inset, size * 0.96f - 2 * inset,
                w * 0.26f, COLOR_OUTLINE, alpha);
    }

    /**
     * Fills a rectangle with one rounded corner: the corner at (x, y) when rounded is true,
     * otherwise the corner at (x + w, y).
     */
    private static void drawSideTab(Canvas canvas, float x, float y, float w, float h,
                                    float radius, boolean rounded, float alpha) {
        // The corner radius is limited by both sides, so a narrow tab cannot draw a quarter circle
        // wider than itself.
        float r = Math.min(radius, Math.min(w, h));
        canvas.fillRect(x, y + r, w, h - r, COLOR_KEY_FACE, alpha);
        if (rounded) {
            canvas.fillRect(x + r, y, w - r, r, COLOR_KEY_FACE, alpha);
            drawCircleSegment(canvas, x + r, y + r, r, 2, COLOR_KEY_FACE, alpha);
        } else {
            canvas.fillRect(x, y, w - r, r, COLOR_KEY_FACE, alpha);
            drawCircleSegment(canvas, x + w - r, y + r, r, 3, COLOR_KEY_FACE, alpha);
        }
    }

    /**
     * CODE_WIDE cell: a small mouse-style body centred in the cell, with two dividers, plus wedges
     * at the left and right edges pointing outward (angle PI and 0).
     */
    private static void drawArrowKey(Canvas canvas, float x, float y, float w, float size, float alpha) {
        float totalH = size * 0.86f;
        float halfW = totalH * 0.72f;
        float keyX = x + (w - halfW) / 2f;
        float centerX = keyX + halfW / 2f;
        float topY = y + size * 0.07f;
        drawKeyBase(canvas, keyX, topY, halfW, totalH, alpha);
        float dividerW = Math.max(1f, size * 0.05f);
        float inset = Math.max(1f, size * 0.065f);
        canvas.fillRect(centerX - dividerW / 2f, topY + inset, dividerW, totalH * 0.44f - inset,
                COLOR_DARK_EDGE, alpha * 0.8f);
        canvas.fillRect(keyX + inset, topY + totalH * 0.44f, halfW - 2 * inset, dividerW,
                COLOR_DARK_EDGE, alpha * 0.8f);
        float wedgeSize = size * 0.15f;
        float arrowY = y + size * 0.53f;
        // Shadows for both wedges come first, offset by (1, 1.5) at half alpha, so neither white
        // wedge is covered by the other's shadow.
        drawWedge(canvas, x + wedgeSize * 0.75f + 1f, arrowY + 1.5f, wedgeSize, (float) Math.PI, 0, alpha * 0.5f);
        drawWedge(canvas, x + w - wedgeSize * 0.75f + 1f, arrowY + 1.5f, wedgeSize, 0, 0, alpha * 0.5f);
        drawWedge(canvas, x + wedgeSize * 0.75f, arrowY, wedgeSize, (float) Math.PI, 0xFFFFFF, alpha);
        drawWedge(canvas, x + w - wedgeSize * 0.75f, arrowY, wedgeSize, 0, 0xFFFFFF, alpha);
    }

    /**
     * Round mouse icon for CODE_MOUSE (label L) and CODE_EMPTY (label R): an offset shadow disc, a
     * dark rim, then an inner disc.
     */
    private static void drawMouseButton(Canvas canvas, boolean left, float x, float y, float size, float alpha) {
        float centerX = x + size / 2f;
        float centerY = y + size / 2f;
        float radius = size / 2f;
        canvas.fillCircle(centerX, centerY + radius * 0.08f, radius, 0, alpha * 0.3f);
        canvas.fillCircle(centerX, centerY, radius, 0x0C0A08, alpha);
        canvas.fillCircle(centerX, centerY, radius * 0.86f, 0x4A443C, alpha);
        // Four wedges at 0.66 of the radius, at angles 0, PI/2, PI and 3PI/2, each pointing away
        // from the centre.
        for (int i = 0; i < 4; i++) {
            float angle = (float) (Math.PI / 2 * i);
            drawWedge(canvas, centerX + (float) Math.cos(angle) * radius * 0.66f,
                    centerY + (float) Math.sin(angle) * radius * 0.66f,
                    radius * 0.15f, angle, 0xF3EAD8, alpha * 0.9f);
        }
        float labelSize = size * 0.38f;
        canvas.drawTextCentered(left ? "L" : "R", centerX, centerY - 0.41f * labelSize,
                labelSize, 0xF3EAD8, alpha, 1, 0);
    }

    /**
     * Gamepad glyphs, selected by code: 500 to 503 get coloured round badges, 509 and 510 get
     * rings, any other code with a label gets a rounded box, and codes without a label become a
     * d-pad or a stick.
     */
    private static void drawKeyIcon(Canvas canvas, int keyCode, float x, float y,
                                    float w, float size, float alpha) {
        float centerX = x + w / 2f;
        float centerY = y + size / 2f;
        float radius = size / 2f;
        String label = KeyBindings2.getGamepadLabel(keyCode);

        if (keyCode >= 500 && keyCode <= 503) {
            int badgeColor = keyCode == 500 ? COLOR_RED
                    : keyCode == 501 ? COLOR_YELLOW
                    : keyCode == 502 ? COLOR_GREEN : COLOR_BLUE;
            canvas.fillCircle(centerX, centerY + radius * 0.1f, radius, 0, alpha * 0.35f);
            canvas.fillCircle(centerX, centerY, radius, 0x1C1814, alpha);
            canvas.fillCircle(centerX, centerY, radius * 0.84f, badgeColor, alpha);
            // A faint white disc toward -x and -y acts as a highlight on the badge.
            canvas.fillCircle(centerX - radius * 0.2f, centerY - radius * 0.25f, radius * 0.35f, 0xFFFFFF, alpha * 0.18f);
            float labelSize = size * 0.62f;
            canvas.drawTextCentered(label, centerX, centerY - 0.41f * labelSize,
                    labelSize, 0xFFFFFF, alpha, 1, 0);
        } else if (keyCode == 509 || keyCode == 510) {
            canvas.fillCircle(centerX, centerY, radius, 0x0C0A08, alpha);
            canvas.fillCircle(centerX, centerY, radius * 0.86f, 0x4A443C, alpha);
            canvas.strokeCircle(centerX, centerY, radius * 0.66f, radius * 0.12f, 0x8F8778, alpha);
            float labelSize = size * 0.42f;
            canvas.drawTextCentered(label, centerX, centerY - 0.41f * labelSize,
                    labelSize, 0xF3EAD8, alpha, 1, 0);
        } else if (label != null) {
            // Trigger codes use a box the full cell height with the label lowered slightly; other
            // labelled codes use a box 0.72 of the height, centred vertically.
            boolean tall = keyCode == KeyBindings2.LEFT_TRIGGER || keyCode == KeyBindings2.RIGHT_TRIGGER;
            float boxTop = y + (tall ? 0 : size * 0.14f);
            float boxH = tall ? size : size * 0.72f;
            float boxRadius = size * (tall ? 0.3f : 0.22f);
            drawRoundedRect(canvas, x, boxTop, w, boxH, boxRadius, 0x1C1814, alpha);
            drawRoundedRect(canvas, x + size * 0.08f, y + (tall ? size * 0.08f : size * 0.2f),
                    w - size * 0.16f, tall ? size * 0.5f : size * 0.24f, size * 0.15f, 0x5D564C, alpha * 0.8f);
            float labelSize = size * 0.46f;
            canvas.drawTextCentered(label, centerX, centerY + (tall ? size * 0.06f : 0) - 0.41f * labelSize,
                    labelSize, 0xF3EAD8, alpha, 1, 0.02f);
        } else if (KeyBindings2.isDpad(keyCode)) {
            // Arm to highlight: 511 gives 0 (the -y arm), 512 gives 1 (+x), 513 gives 2 (+y), and
            // any other d-pad code gives 3 (-x).
            int armIndex = keyCode == 511 ? 0 : keyCode == 512 ? 1 : keyCode == 513 ? 2 : 3;
            float size2 = size * 0.36f;
            float outline = Math.max(1f, size * 0.06f);
            // A dark cross outline, one outline width larger, is drawn before the grey cross so
            // the outline shows around it.
            canvas.fillRect(centerX - size2 / 2 - outline, y - outline, size2 + 2 * outline,
                    size + 2 * outline, 0x0C0A08, alpha);
            canvas.fillRect(x + (w - size) / 2 - outline, centerY - size2 / 2 - outline,
                    size + 2 * outline, size2 + 2 * outline, 0x0C0A08, alpha);
            canvas.fillRect(centerX - size2 / 2, y, size2, size, 0x4F483F, alpha);
            canvas.fillRect(x + (w - size) / 2, centerY - size2 / 2, size, size2, 0x4F483F, alpha);
            // The orange arm is inset by 18% of the arm thickness and spans from the cross's outer
            // edge to its central square.
            float squareIn = size2 * 0.18f;
            switch (armIndex) {
                case 0 -> canvas.fillRect(centerX - size2 / 2 + squareIn, y + squareIn,
                        size2 - 2 * squareIn, size / 2 - size2 / 2, COLOR_ORANGE, alpha);
                case 1 -> canvas.fillRect(centerX + size2 / 2 - squareIn, centerY - size2 / 2 + squareIn,
                        size / 2 - size2 / 2, size2 - 2 * squareIn, COLOR_ORANGE, alpha);
                case 2 -> canvas.fillRect(centerX - size2 / 2 + squareIn, centerY + size2 / 2 - squareIn,
                        size2 - 2 * squareIn, size / 2 - size2 / 2, COLOR_ORANGE, alpha);
                default -> canvas.fillRect(x + (w - size) / 2 + squareIn, centerY - size2 / 2 + squareIn,
                        size / 2 - size2 / 2, size2 - 2 * squareIn, COLOR_ORANGE, alpha);
            }
        } else {
            // Codes from 520 come in pairs: (code - 520) / 2 picks the stick direction group and
            // the low bit picks the orientation. For example, 523 gives group 1 and orientation 1,
            // a wedge at PI/2 with corner letter L.
            int joystickIndex = (keyCode - 520) / 2;
            int orientation = (keyCode - 520) & 1;
            boolean horizontal = joystickIndex == 0 || joystickIndex == 2;
            canvas.fillCircle(centerX, centerY, radius, 0x0C0A08, alpha);
            canvas.fillCircle(centerX, centerY, radius * 0.86f, 0x4A443C, alpha);
            canvas.strokeCircle(centerX, centerY, radius * 0.62f, radius * 0.12f, 0x8F8778, alpha);
            float wedgeAngle = horizontal ? (orientation == 1 ? 0 : (float) Math.PI)
                    : (orientation == 1 ? (float) (Math.PI / 2) : (float) (-Math.PI / 2));
            drawWedge(canvas, centerX, centerY, radius * 0.5f, wedgeAngle, 0xF3EAD8, alpha);
            float cornerSize = size * 0.3f;
            canvas.drawText(joystickIndex < 2 ? "L" : "R", x + w - cornerSize * 0.5f,
                    y + size - cornerSize * 0.9f, cornerSize, 0xF3EAD8, alpha, 1, 0);
        }
    }

    /**
     * Filled arrowhead centred near (x, y) and pointing at the given angle. The tip lies radius
     * ahead, and the base lies 0.55 radius behind with half-width 0.75 radius. For example, angle
     * 0, radius 10 at the origin gives the tip (10, 0) and base corners (-5.5, 7.5) and (-5.5,
     * -7.5).
     */
    static void drawWedge(Canvas canvas, float x, float y, float radius, float angle,
                          int color, float alpha) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float fx = x + cos * radius;
        float fy = y + sin * radius;
        float bx = x - cos * radius * 0.55f;
        float by = y - sin * radius * 0.55f;
        canvas.fillTriangle(fx, fy,
                bx - sin * radius * 0.75f, by + cos * radius * 0.75f,
                bx + sin * radius * 0.75f, by - cos * radius * 0.75f,
                color, alpha);
    }

    /**
     * Fills a rounded rectangle from a full-height centre column, two side strips between the
     * corners, and four quarter-circle fans.
     */
    static void drawRoundedRect(Canvas canvas, float x, float y, float w, float h,
                                float radius, int color, float alpha) {
        // The radius is capped at half the smaller side, so the straight parts never get a
        // negative size.
        float r = Math.min(radius, Math.min(w, h) / 2f);
        canvas.fillRect(x + r, y, w - 2 * r, h, color, alpha);
        canvas.fillRect(x, y + r, r, h - 2 * r, color, alpha);
        canvas.fillRect(x + w - r, y + r, r, h - 2 * r, color, alpha);
        drawCircleSegment(canvas, x + r, y + r, r, 2, color, alpha);
        drawCircleSegment(canvas, x + w - r, y + r, r, 3, color, alpha);
        drawCircleSegment(canvas, x + w - r, y + h - r, r, 0, color, alpha);
        drawCircleSegment(canvas, x + r, y + h - r, r, 1, color, alpha);
    }

    /**
     * Approximates a quarter disc with 5 triangles from the centre. Quadrant q covers angles PI/2
     * times q to PI/2 times (q + 1), so 0 is the +x +y corner, 2 the -x -y corner and 3 the +x -y
     * corner.
     */
    private static void drawCircleSegment(Canvas canvas, float cx, float cy, float radius,
                                          int quadrant, int color, float alpha) {
        int slices = 5;
        for (int i = 0; i < slices; i++) {
            double a1 = Math.PI / 2 * (quadrant + (double) i / slices);
            double a2 = Math.PI / 2 * (quadrant + (double) (i + 1) / slices);
            canvas.fillTriangle(cx, cy,
                    cx + (float) Math.cos(a1) * radius, cy + (float) Math.sin(a1) * radius,
                    cx + (float) Math.cos(a2) * radius, cy + (float) Math.sin(a2) * radius,
                    color, alpha);
        }
    }

    /**
     * Picks the code shown for a binding. When input.clickable is set and the first code is bound,
     * that code wins; otherwise the second code is preferred, falling back to the first, which may
     * be -1.
     */
    static int resolveKeyCode(InputHandler input, KeyBinding binding) {
        int firstCode = input.keybinds.getCode(binding, true);
        if (input.clickable && firstCode != -1) return firstCode;
        int secondCode = input.keybinds.getCode(binding, false);
        return secondCode != -1 ? secondCode : firstCode;
    }

    /**
     * Same preference rule for two raw codes: the highlight code wins only when input.clickable is
     * set and it is not -1.
     */
    static int pickKeyCode(InputHandler input, int normalCode, int highlightCode) {
        return input.clickable && highlightCode != -1 ? highlightCode : normalCode;
    }

    static float drawBindingLabel(Canvas canvas, InputHandler input, KeyBinding binding, String label,
                                  float x, float y, float size, int color, float alpha) {
        return drawKeyCaption(canvas, resolveKeyCode(input, binding), label, x, y, size, color, alpha);
    }

    /**
     * Draws a key cell followed by a label, centred as one unit on x, and returns the unit's total
     * width. For example, size 20 gives a 29-high cell whose top is at y - 6.3, so it lines up
     * with the text row at y. A -1 code gives no cell and no gap.
     */
    static float drawKeyCaption(Canvas canvas, int keyCode, String label,
                                float x, float y, float size, int color, float alpha) {
        float boxSize = size * 1.45f;
        float boxW = getKeyWidth(canvas, keyCode, boxSize);
        float gap = boxW > 0 ? size * 0.45f : 0;
        float totalW = boxW + gap + canvas.measureText(label, size, 1, 0.2f);
        float startX = x - totalW / 2f;
        drawKeyCell(canvas, keyCode, startX, y + size * 0.36f - boxSize / 2f + size * 0.05f, boxSize, alpha);
        canvas.drawText(label, startX + boxW + gap, y, size, color, alpha, 1, 0.2f);
        return totalW;
    }

    /**
     * Like drawKeyCaption, but the label's right end sits at rightEdge, and the label gets a 70%
     * alpha shadow drawn before the text.
     */
    static float drawKeyCaptionRight(Canvas canvas, int keyCode, String label,
                                     float rightEdge, float y, float size, int color, float alpha) {
        float boxSize = size * 1.5f;
        float boxW = getKeyWidth(canvas, keyCode, boxSize);
        float gap = boxW > 0 ? size * 0.5f : 0;
        float labelW = canvas.measureText(label, size, 1, 0.12f);
        float startX = rightEdge - labelW - gap - boxW;
        drawKeyCell(canvas, keyCode, startX, y + size * 0.36f - boxSize / 2f + size * 0.05f, boxSize, alpha);
        canvas.drawTextShadow(label, startX + boxW + gap, y, size, alpha * 0.7f, 1, 0.12f);
        canvas.drawText(label, startX + boxW + gap, y, size, color, alpha, 1, 0.12f);
        return labelW + gap + boxW;
    }

    /**
     * The shadowColor argument is used as the fill colour of drawText; the shadow call takes no
     * colour. Font mode 1 is fixed here.
     */
    static float drawFormatted(Canvas canvas, InputHandler input, String text, Object[] arguments,
                               float x, float y, float size, int shadowColor, float alpha,
                               float letterSpacing, boolean shadow) {
        return layoutFormatted(canvas, input, text, arguments, x, y, size, shadowColor, alpha,
                letterSpacing, shadow, true, 1);
    }

    /**
     * Measure-only pass: render is off, so nothing is drawn and the position, colour and alpha
     * passed are ignored; only the returned width matters.
     */
    static float drawFormattedAt(Canvas canvas, InputHandler input, String text, Object[] arguments,
                                 float size, float letterSpacing) {
        return layoutFormatted(canvas, input, text, arguments, 0, 0, size, 0, 0, letterSpacing,
                false, false, 1);
    }

    static float drawTranslated(Canvas canvas, InputHandler input, String key,
                                float x, float y, float size, int shadowColor, float alpha,
                                boolean shadow, Object... arguments) {
        // The localised pattern goes through the same layout path, with the varargs supplying the
        // "{n}" values.
        return drawFormatted(canvas, input, Localization.lookupFormatted(key), arguments,
                x, y, size, shadowColor, alpha, 0.02f, shadow);
    }

    /**
     * Shared empty argument array: in the variants that use it, every "{n}" token is out of range
     * and is treated as an empty-string argument.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    static float drawFormattedSized(Canvas canvas, InputHandler input, String text,
                                    float x, float y, float size, int shadowColor, float alpha,
                                    int fontMode, float letterSpacing, boolean shadow) {
        return layoutFormatted(canvas, input, text, EMPTY_ARGS, x, y, size, shadowColor, alpha,
                letterSpacing, shadow, true, fontMode);
    }

    static float drawFormattedStart(Canvas canvas, InputHandler input, String text, float size,
                                    int fontMode, float letterSpacing) {
        return layoutFormatted(canvas, input, text, EMPTY_ARGS, 0, 0, size, 0, 0, letterSpacing,
                false, false, fontMode);
    }

    /**
     * Two passes over the same text: measure the width, then draw starting half that width left of
     * cx.
     */
    static float drawFormattedCentered(Canvas canvas, InputHandler input, String text,
                                       float cx, float y, float size, int shadowColor, float alpha,
                                       int fontMode, float letterSpacing, boolean shadow) {
        float totalW = drawFormattedStart(canvas, input, text, size, fontMode, letterSpacing);
        drawFormattedSized(canvas, input, text, cx - totalW / 2f, y, size, shadowColor, alpha,
                fontMode, letterSpacing, shadow);
        return totalW;
    }

    static float drawFormattedRightAligned(Canvas canvas, InputHandler input, String text,
                                           float rightEdge, float y, float size, int shadowColor,
                                           float alpha, int fontMode, float letterSpacing,
                                           boolean shadow) {
        float totalW = drawFormattedStart(canvas, input, text, size, fontMode, letterSpacing);
        drawFormattedSized(canvas, input, text, rightEdge - totalW, y, size, shadowColor, alpha,
                fontMode, letterSpacing, shadow);
        return totalW;
    }

    /**
     * Returns a text size that makes the laid-out line fit maxWidth, scaling size down in
     * proportion. For example, a width of 200 at size 20 with maxWidth 150 gives 15. A line that
     * already fits, or has zero width, keeps its size.
     */
    static float fitFormattedWidth(Canvas canvas, InputHandler input, String text,
                                   float size, float maxWidth, int fontMode, float letterSpacing) {
        float totalW = drawFormattedStart(canvas, input, text, size, fontMode, letterSpacing);
        return totalW <= maxWidth || totalW <= 0 ? size : size * maxWidth / totalW;
    }

    // Lays out text with "{n}" argument tokens and "{key:name}" tokens, drawing key cells for them when render is set.
    private static float layoutFormatted(Canvas canvas, InputHandler input, String text, Object[] arguments,
                                         float x, float y, float size, int shadowColor, float alpha,
                                         float letterSpacing, boolean shadow, boolean render, int fontMode) {
        // origin is kept so the return value is the advance, not the final pen position.
        float origin = x;
        // Inline key cells are 1.4 times the text size.
        float boxSize = size * 1.4f;
        StringBuilder buffer = new StringBuilder();
        // The loop runs one step past the end so that the final i == length iteration flushes any
        // text still in the buffer.
        for (int i = 0; i <= text.length(); i++) {
            // Integer.MIN_VALUE marks "no key token here"; -1 is kept for "token resolved to no
            // key".
            int keyCode = Integer.MIN_VALUE;
            int tokenLen = 0;
            // Only single-digit "{0}" to "{9}" tokens that fit inside the string are recognised;
            // "{12}" is copied as plain characters.
            if (i + 2 < text.length() && text.charAt(i) == '{'
                    && Character.isDigit(text.charAt(i + 1)) && text.charAt(i + 2) == '}') {
                int index = text.charAt(i + 1) - '0';
                // Out-of-range indexes act as an empty-string argument, which goes down the
                // plain-text path.
                Object value = index < arguments.length ? arguments[index] : "";
                // KeyBinding arguments use the same preference as resolveKeyCode, and Integer
                // arguments are used directly as codes; both become inline cells.
                if (value instanceof KeyBinding binding) keyCode = resolveKeyCode(input, binding);
                else if (value instanceof Integer code) keyCode = code;
                else {
                    // Any other argument is appended as text (null as nothing), and i skips the
                    // index digit and closing brace; with the loop's own i++ the whole 3-character
                    // token is consumed.
                    buffer.append(value == null ? "" : Localization.resolveKeyTokens(String.valueOf(value)));
                    i += 2;
                    continue;
                }
                tokenLen = 3;
            } else if (text.startsWith("{key:", i) && text.indexOf('}', i) > 0) {
                int close = text.indexOf('}', i);
                keyCode = KeyNames.resolveKey(input, text.substring(i + 5, close));
                // When the name cannot be resolved, the bare name is kept as text without braces,
                // and the loop resumes after the closing brace.
                if (keyCode == Integer.MIN_VALUE) {
                    buffer.append(text, i + 5, close);
                    i = close;
                    continue;
                }
                tokenLen = close - i + 1;
            }
            // Pending text is flushed before a key cell and at the end of the string, so text and
            // cells keep their order on the line.
            if (i >= text.length() || tokenLen != 0) {
                if (!buffer.isEmpty()) {
                    String segment = buffer.toString();
                    if (render) {
                        if (shadow) canvas.drawTextShadow(segment, x, y, size, alpha * 0.8f, fontMode, letterSpacing);
                        canvas.drawText(segment, x, y, size, shadowColor, alpha, fontMode, letterSpacing);
                    }
                    // The pen advances in both passes, so the measure pass returns the same width
                    // the draw pass uses.
                    x += canvas.measureText(segment, size, fontMode, letterSpacing);
                    buffer.setLength(0);
                }
                if (tokenLen > 0) {
                    // A token that resolved to -1 shows the translated "key.none" text in place of
                    // a cell.
                    if (keyCode != -1) {
                        float gap = size * 0.18f;
                        float cellX = x + gap;
                        if (render)
                            drawKeyCell(canvas, keyCode, cellX, y + size * 0.36f - boxSize / 2f + size * 0.05f,
                                    boxSize, alpha);
                        // The cell gets a gap of 0.18 of size on each side. For example, size 10
                        // gives a 14-high cell and gaps of 1.8, so a 14-wide cell advances x by
                        // 17.6.
                        x = cellX + (getKeyWidth(canvas, keyCode, boxSize) + gap);
                    } else {
                        String noKeyLabel = Localization.translate("key.none");
                        if (render) canvas.drawText(noKeyLabel, x, y, size, shadowColor, alpha, fontMode, letterSpacing);
                        x += canvas.measureText(noKeyLabel, size, fontMode, letterSpacing);
                    }
                    // The token's remaining characters are skipped, and the loop's i++ moves past
                    // the last one.
                    i += tokenLen - 1;
                }
            } else buffer.append(text.charAt(i));
        }
        // Total advance across all text segments and cells, which the centred, right-aligned and
        // fit helpers rely on.
        return x - origin;
    }
}
