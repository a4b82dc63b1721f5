/*
 * Paints a round achievement badge as a stack of filled shapes on a Canvas, with a glyph symbol on
 * top. Each shape is drawn over the earlier ones, so reordering calls changes what stays visible.
 * drawBadge builds the shadow, rim, dotted ring and inner disc. It then calls drawSymbol with a
 * radius of 0.62 times the badge radius, and ends with an optional moving shine. The locked flag
 * swaps the accent-based palette for fixed greys, dims the symbol and turns off the shine.
 * drawSymbol picks a shape recipe by glyph, scaling every offset by r around the centre point.
 */
package org.example.hud;

import org.example.render.Canvas;

/**
 * Static-only helper; the private constructor stops it from being instantiated.
 */
final class IconDrawer {
    /**
     * Fill colour of the outermost rim ring, used for both locked and unlocked badges.
     */
    static final int BORDER_COLOR = 0x2A1A10;
    /**
     * Symbol colour on unlocked badges.
     */
    static final int HIGHLIGHT_COLOR = 0xFFF8EC;
    /**
     * Metal face colour on unlocked badges.
     */
    static final int BASE_COLOR = 0xD8A850;
    /**
     * Dark rim and engraving colour on unlocked badges. It is also used for every other dot of the
     * outer ring.
     */
    static final int SHADOW_COLOR = 0x8A5E22;

    private IconDrawer() {
    }

    /**
     * Radii are fractions of r, so the whole badge scales with it. The shadow reaches 1.04r plus a
     * small offset down and right. alpha scales every layer, and sweep runs the shine from 0 to 1.
     */
    static void drawBadge(Canvas canvas, float cx, float cy, float r, AchievementTracker.Glyph kind, int accent, boolean locked, float alpha, float sweep) {
        // Near-invisible badges are skipped entirely, so no shape calls are made at all.
        if (alpha <= 0.01F) {
            return;
        }

        // Locked badges ignore accent completely and use fixed grey tones for all four palette
        // entries.
        int gold = locked ? 0x5A554E : accent;
        int goldLight = locked ? 0x8A847A : Canvas.mixColor(accent, 0xFFFFFF, 0.45F);
        int face = locked ? 0x6E675C : BASE_COLOR;
        int faceDark = locked ? 0x3A352E : SHADOW_COLOR;

        // 阴影
        canvas.fillCircle(cx + r * 0.06F, cy + r * 0.1F, r * 1.04F, 0x000000, 0.3F * alpha);

        // 外侧高低边框
        canvas.fillCircle(cx, cy, r * 1.02F, BORDER_COLOR, 0.9F * alpha);
        // Drawn over the 1.02r border, this leaves a border band 0.06r thick.
        canvas.fillCircle(cx, cy, r * 0.96F, faceDark, alpha);

        // 内侧高低边框：金属面
        canvas.fillCircle(cx, cy - r * 0.03F, r * 0.90F, face, alpha);

        // 外圈纹理刻点
        for (int i = 0; i < 16; i++) {
            // Sixteen steps of PI/8 place one dot every 22.5 degrees on a ring at 0.86r. Even
            // indices take the dark colour and odd ones the light colour.
            double angle = i * Math.PI / 8.0;
            float x = cx + (float) Math.cos(angle) * r * 0.86F;
            float y = cy + (float) Math.sin(angle) * r * 0.86F;
            canvas.fillCircle(x, y, r * 0.05F, i % 2 == 0 ? faceDark : goldLight, 0.55F * alpha);
        }

        // 内边
        canvas.fillCircle(cx, cy, r * 0.76F, faceDark, alpha);
        canvas.fillCircle(cx, cy, r * 0.72F, gold, alpha);

        // 底部暗面
        canvas.fillCircle(cx, cy + r * 0.18F, r * 0.56F, Canvas.scaleColor(gold, 0.82F), 0.5F * alpha);
        // 顶部高光弧面
        canvas.fillCircle(cx - r * 0.12F, cy - r * 0.26F, r * 0.42F, 0xFFFFFF, (locked ? 0.06F : 0.16F) * alpha);

        // Locked symbols are drawn at 45 percent of the badge alpha, so alpha 1.0 gives 0.45.
        float iconAlpha = locked ? 0.45F * alpha : alpha;
        // The symbol radius of 0.62r keeps most of the glyph inside the 0.72r gold disc. The
        // glyph's shadow colour is accent scaled by 0.35, or a fixed dark grey when locked.
        drawSymbol(canvas, kind, cx, cy, r * 0.62F, locked ? 0xB8B0A2 : HIGHLIGHT_COLOR, locked ? 0x2A2622 : Canvas.scaleColor(accent, 0.35F), iconAlpha);

        // 金属扫光：随 sweep 从左向右移过徽章。
        if (sweep > 0.0F && sweep < 1.0F && !locked) {
            // The band moves from cx - r at sweep 0 to cx + 1.4r at sweep 1. At sweep 0.5 it sits
            // at cx + 0.2r.
            float x = cx - r + sweep * r * 2.4F;
            // The quad's top edge spans x-0.18r to x-0.06r and its bottom edge spans x-0.42r to
            // x-0.30r. This gives a slanted band 0.12r wide. Its opacity follows sin(sweep*PI),
            // which is 0 at the ends and peaks at 0.45*alpha when sweep is 0.5.
            canvas.fillQuad(x - r * 0.18F, cy - r * 0.7F,
                    x - r * 0.42F, cy + r * 0.7F,
                    x - r * 0.30F, cy + r * 0.7F,
                    x - r * 0.06F, cy - r * 0.7F,
                    0xFFFFFF, 0.45F * alpha * (float) Math.sin(sweep * Math.PI));
        }
    }

    /**
     * color fills the main shape and shadow marks details. Some parts use fixed colours, such as
     * wooden handles and gems, which ignore the locked palette and follow only alpha. No alpha
     * cut-off is applied here.
     */
    static void drawSymbol(Canvas canvas, AchievementTracker.Glyph kind, float cx, float cy, float r, int color, int shadow, float alpha) {
        // Line width scales with r but never drops below 1.2. For example, r=20 gives 3.2, while
        // r=5 gives 0.8, which is clamped to 1.2.
        float stroke = Math.max(1.2F, r * 0.16F);
        // Switching on a null kind throws NullPointerException, because this switch has no null
        // case.
        switch (kind) {
            // Skull: a cranium circle with a jaw rectangle below it. Two shadow eye sockets, a
            // nose triangle and two tooth gaps are drawn on top.
            case SKULL -> {
                canvas.fillCircle(cx, cy - r * 0.15F, r * 0.62F, color, alpha);
                canvas.fillRect(cx - r * 0.34F, cy + r * 0.20F, r * 0.68F, r * 0.42F, color, alpha);
                canvas.fillCircle(cx - r * 0.24F, cy - r * 0.08F, r * 0.17F, shadow, alpha);
                canvas.fillCircle(cx + r * 0.24F, cy - r * 0.08F, r * 0.17F, shadow, alpha);
                canvas.fillTriangle(cx, cy + r * 0.10F, cx - r * 0.08F, cy + r * 0.26F, cx + r * 0.08F, cy + r * 0.26F, shadow, alpha);
                // i takes only -1 and 1, giving one gap on each side of centre at plus or minus
                // 0.12r.
                for (int i = -1; i <= 1; i += 2) {
                    canvas.fillRect(cx + i * r * 0.12F - stroke * 0.25F, cy + r * 0.44F, stroke * 0.50F, r * 0.20F, shadow, alpha);
                }
            }
            case AXE -> {
                // side is -1 then 1, which mirrors one blade shape to the left and right of the
                // haft.
                for (int side = -1; side <= 1; side += 2) {
                    canvas.fillCircle(cx + side * r * 0.46F, cy - r * 0.28F, r * 0.36F, color, alpha);
                    canvas.fillTriangle(cx, cy - r * 0.40F, cx + side * r * 0.46F, cy - r * 0.64F, cx + side * r * 0.46F, cy + r * 0.08F, color, alpha);
                    canvas.fillTriangle(cx + side * r * 0.46F, cy - r * 0.64F, cx + side * r * 0.82F, cy - r * 0.28F, cx + side * r * 0.46F, cy + r * 0.08F, color, alpha);
                }
                // The haft is drawn after the blades, so it covers their inner edges. It spans
                // 1.70r, from 0.85r above cy to 0.85r below it.
                canvas.fillRect(cx - stroke * 0.55F, cy - r * 0.85F, stroke * 1.10F, r * 1.70F, 0xC89058, alpha);
                canvas.fillCircle(cx, cy - r * 0.28F, r * 0.14F, shadow, 0.7F * alpha);
            }
            case EYE -> {
                // A diamond with points 0.80r left and right and 0.45r up and down forms the eye
                // outline. The iris, pupil and glint are layered over it.
                canvas.fillQuad(cx - r * 0.80F, cy, cx, cy + r * 0.45F, cx + r * 0.80F, cy, cx, cy - r * 0.45F, color, alpha);
                canvas.fillCircle(cx, cy, r * 0.33F, shadow, alpha);
                canvas.fillCircle(cx, cy, r * 0.16F, color, alpha);
                canvas.fillCircle(cx - r * 0.10F, cy - r * 0.10F, r * 0.07F, 0xFFFFFF, alpha);
                // Three lashes for i = -1, 0, 1 fan outward: a base at x+0.35i*r leads to a tip at
                // x+0.50i*r.
                for (int i = -1; i <= 1; i++) {
                    canvas.drawLine(cx + i * r * 0.35F, cy - r * 0.52F, cx + i * r * 0.50F, cy - r * 0.80F, stroke * 0.60F, color, alpha);
                }
            }
            case FIST -> {
                canvas.fillRect(cx - r * 0.50F, cy - r * 0.35F, r * 0.90F, r * 0.75F, color, alpha);
                for (int i = 0; i < 4; i++) {
                    // Four knuckles sit at x offsets of -0.38r, -0.12r, 0.14r and 0.40r, spaced
                    // 0.26r apart.
                    canvas.fillCircle(cx - r * 0.38F + i * r * 0.26F, cy - r * 0.38F, r * 0.14F, color, alpha);
                }
                for (int i = 1; i < 4; i++) {
                    // Crease offsets -0.51r + 0.26r*i give -0.25r, 0.01r and 0.27r for i = 1..3.
                    // These are the midpoints between neighbouring knuckles.
                    canvas.drawLine(cx - r * 0.51F + i * r * 0.26F, cy - r * 0.45F, cx - r * 0.51F + i * r * 0.26F, cy - r * 0.10F, stroke * 0.40F, shadow, 0.7F * alpha);
                }
                canvas.fillQuad(cx + r * 0.40F, cy - r * 0.10F, cx + r * 0.62F, cy - r * 0.20F, cx + r * 0.60F, cy + r * 0.25F, cx + r * 0.40F, cy + r * 0.30F, color, alpha);
                canvas.fillRect(cx - r * 0.35F, cy + r * 0.40F, r * 0.60F, r * 0.40F, color, alpha);
                canvas.fillRect(cx - r * 0.35F, cy + r * 0.46F, r * 0.60F, stroke * 0.50F, shadow, 0.6F * alpha);
            }
            case WING -> {
                // Every feather starts at this shared root point, up and left of centre.
                float rootX = cx - r * 0.55F;
                float rootY = cy - r * 0.45F;
                for (int i = 0; i < 5; i++) {
                    // Feather angles are -0.15, 0.18, 0.51, 0.84 and 1.17 radians. Lengths shrink
                    // from 1.25r to 0.73r.
                    double angle = -0.15 + i * 0.33;
                    float len = r * (1.25F - i * 0.13F);
                    float px = rootX + (float) Math.cos(angle) * len;
                    float py = rootY + (float) Math.sin(angle) * len;
                    // Odd feathers blend color with 22 percent of shadow so neighbouring feathers
                    // stay distinguishable.
                    int feather = i % 2 == 0 ? color : Canvas.mixColor(color, shadow, 0.22F);
                    canvas.drawLine(rootX, rootY, px, py, stroke * 1.9F, feather, alpha);
                    canvas.fillCircle(px, py, stroke * 0.95F, feather, alpha);
                }
                canvas.fillCircle(rootX + r * 0.22F, rootY + r * 0.10F, r * 0.34F, color, alpha);
            }
            case STONE -> {
                // Four overlapping circles form the lumpy outline, and the two shadow lines form a
                // bent crack.
                canvas.fillCircle(cx, cy + r * 0.10F, r * 0.55F, color, alpha);
                canvas.fillCircle(cx - r * 0.35F, cy + r * 0.25F, r * 0.35F, color, alpha);
                canvas.fillCircle(cx + r * 0.32F, cy - r * 0.12F, r * 0.38F, color, alpha);
                canvas.fillCircle(cx + r * 0.05F, cy - r * 0.28F, r * 0.33F, color, alpha);
                canvas.drawLine(cx - r * 0.15F, cy - r * 0.20F, cx + r * 0.05F, cy + r * 0.15F, stroke * 0.60F, shadow, 0.6F * alpha);
                canvas.drawLine(cx + r * 0.05F, cy + r * 0.15F, cx - r * 0.10F, cy + r * 0.45F, stroke * 0.60F, shadow, 0.6F * alpha);
                for (int i = 0; i < 3; i++) {
                    // Three white dots sit at x offsets -0.70r, 0 and 0.70r. The middle one is
                    // raised to 0.80r above cy, against 0.62r for the outer two.
                    canvas.fillCircle(cx + (i - 1) * r * 0.70F, cy - r * (0.62F + 0.18F * (i % 2)), r * 0.09F, 0xFFFFFF, 0.85F * alpha);
                }
            }
            case SPEAR -> {
                // The shaft is drawn first so the head quad covers its upper end.
                canvas.drawLine(cx - r * 0.70F, cy + r * 0.70F, cx + r * 0.35F, cy - r * 0.35F, stroke * 0.80F, 0xC89058, alpha);
                canvas.fillQuad(cx + r * 0.20F, cy - r * 0.20F, cx + r * 0.35F, cy - r * 0.55F, cx + r * 0.80F, cy - r * 0.80F, cx + r * 0.55F, cy - r * 0.35F, color, alpha);
                canvas.drawLine(cx + r * 0.15F, cy - r * 0.45F, cx + r * 0.45F, cy - r * 0.15F, stroke * 0.70F, color, alpha);
            }
            case BOLT -> {
                // The bolt is a slanted quad for the upper half plus a triangle that tapers to a
                // point 0.92r below centre.
                canvas.fillQuad(cx + r * 0.15F, cy - r * 0.90F, cx - r * 0.42F, cy + r * 0.12F, cx + r * 0.05F, cy + r * 0.12F, cx + r * 0.50F, cy - r * 0.90F, color, alpha);
                canvas.fillTriangle(cx - r * 0.12F, cy - r * 0.08F, cx + r * 0.42F, cy - r * 0.08F, cx - r * 0.28F, cy + r * 0.92F, color, alpha);
            }
            case FLAME -> {
                // A round base and a tall triangle form the flame, with a side tongue on the left.
                // A darker core is drawn at 55 percent alpha.
                canvas.fillCircle(cx, cy + r * 0.30F, r * 0.45F, color, alpha);
                canvas.fillTriangle(cx - r * 0.45F, cy + r * 0.30F, cx + r * 0.10F, cy - r * 0.90F, cx + r * 0.45F, cy + r * 0.30F, color, alpha);
                canvas.fillTriangle(cx - r * 0.50F, cy + r * 0.20F, cx - r * 0.45F, cy - r * 0.40F, cx - r * 0.10F, cy + r * 0.10F, color, alpha);
                canvas.fillCircle(cx, cy + r * 0.38F, r * 0.22F, shadow, 0.55F * alpha);
                canvas.fillTriangle(cx - r * 0.20F, cy + r * 0.35F, cx + r * 0.05F, cy - r * 0.15F, cx + r * 0.20F, cy + r * 0.35F, shadow, 0.55F * alpha);
            }
            case WOLF -> {
                // The muzzle quad narrows to a chin 0.80r below centre. The two ear quads meet at
                // the midline, 0.40r above centre.
                canvas.fillQuad(cx - r * 0.55F, cy - r * 0.20F, cx - r * 0.10F, cy + r * 0.80F, cx + r * 0.10F, cy + r * 0.80F, cx + r * 0.55F, cy - r * 0.20F, color, alpha);
                canvas.fillQuad(cx - r * 0.55F, cy - r * 0.20F, cx - r * 0.50F, cy - r * 0.80F, cx - r * 0.20F, cy - r * 0.40F, cx, cy - r * 0.40F, color, alpha);
                canvas.fillQuad(cx + r * 0.55F, cy - r * 0.20F, cx + r * 0.50F, cy - r * 0.80F, cx + r * 0.20F, cy - r * 0.40F, cx, cy - r * 0.40F, color, alpha);
                canvas.fillTriangle(cx - r * 0.32F, cy - r * 0.05F, cx - r * 0.12F, cy + r * 0.05F, cx - r * 0.30F, cy + r * 0.12F, shadow, alpha);
                canvas.fillTriangle(cx + r * 0.32F, cy - r * 0.05F, cx + r * 0.12F, cy + r * 0.05F, cx + r * 0.30F, cy + r * 0.12F, shadow, alpha);
                canvas.fillCircle(cx, cy + r * 0.62F, r * 0.12F, shadow, alpha);
            }
            case SHIELD -> {
                // The outer ring uses color, and the inner face mixes in 30 percent of shadow. A
                // cross and a central boss are painted over the face.
                canvas.fillCircle(cx, cy, r * 0.78F, color, alpha);
                canvas.fillCircle(cx, cy, r * 0.60F, Canvas.mixColor(color, shadow, 0.30F), alpha);
                canvas.drawLine(cx - r * 0.60F, cy, cx + r * 0.60F, cy, stroke * 0.70F, color, alpha);
                canvas.drawLine(cx, cy - r * 0.60F, cx, cy + r * 0.60F, stroke * 0.70F, color, alpha);
                canvas.fillCircle(cx, cy, r * 0.20F, color, alpha);
                canvas.fillCircle(cx, cy, r * 0.10F, shadow, alpha);
            }
            case CROWN -> {
                // The band spans 1.30r, and each point's base starts at the band's top edge.
                canvas.fillRect(cx - r * 0.65F, cy + r * 0.10F, r * 1.30F, r * 0.45F, color, alpha);
                for (int i = -1; i <= 1; i++) {
                    float px = cx + i * r * 0.48F;
                    // The middle point rises to 0.75r and the side points to 0.55r. The tip balls
                    // sit 0.03r above each apex.
                    canvas.fillTriangle(px - r * 0.22F, cy + r * 0.12F, px, cy - r * (i == 0 ? 0.75F : 0.55F), px + r * 0.22F, cy + r * 0.12F, color, alpha);
                    canvas.fillCircle(px, cy - r * (i == 0 ? 0.78F : 0.58F), r * 0.09F, color, alpha);
                }
                canvas.fillRect(cx - r * 0.65F, cy + r * 0.28F, r * 1.30F, stroke * 0.50F, shadow, 0.6F * alpha);
                canvas.fillCircle(cx, cy + r * 0.32F, r * 0.08F, 0xFF4A4A, alpha);
            }
            case RUNE -> {
                // A full-width stroke draws one vertical stave with two parallel diagonals
                // branching off to the right.
                canvas.drawLine(cx - r * 0.10F, cy - r * 0.80F, cx - r * 0.10F, cy + r * 0.80F, stroke, color, alpha);
                canvas.drawLine(cx - r * 0.10F, cy - r * 0.30F, cx + r * 0.50F, cy - r * 0.75F, stroke, color, alpha);
                canvas.drawLine(cx - r * 0.10F, cy + r * 0.10F, cx + r * 0.50F, cy - r * 0.35F, stroke, color, alpha);
            }
            case SWORDS -> {
                for (int side = -1; side <= 1; side += 2) {
                    // side mirrors each blade across the vertical axis so the two blades cross at
                    // the centre. The short line is the guard, and the circle is the pommel at the
                    // blade's lower end.
                    canvas.drawLine(cx - side * r * 0.70F, cy + r * 0.70F, cx + side * r * 0.60F, cy - r * 0.60F, stroke * 0.90F, color, alpha);
                    canvas.drawLine(cx - side * r * 0.62F, cy + r * 0.35F, cx - side * r * 0.30F, cy + r * 0.67F, stroke * 0.90F, color, alpha);
                    canvas.fillCircle(cx - side * r * 0.75F, cy + r * 0.75F, r * 0.10F, color, alpha);
                }
            }
            case SUN -> {
                for (int i = 0; i < 12; i++) {
                    // Twelve rays are spaced PI/6 apart. Even rays reach 0.85r and odd rays reach
                    // 0.70r. Every ray starts at 0.45r, just outside the 0.38r disc.
                    double angle = i * Math.PI / 6.0;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    canvas.drawLine(cx + cos * r * 0.45F, cy + sin * r * 0.45F, cx + cos * r * (i % 2 == 0 ? 0.85F : 0.70F), cy + sin * r * (i % 2 == 0 ? 0.85F : 0.70F), stroke * 0.70F, color, alpha);
                }
                canvas.fillCircle(cx, cy, r * 0.38F, color, alpha);
                canvas.fillCircle(cx, cy, r * 0.20F, Canvas.mixColor(color, shadow, 0.20F), alpha);
            }
            case HAMMER -> {
                // The handle goes down first so the head rectangle drawn next overlaps its top.
                canvas.fillRect(cx - stroke * 0.50F, cy - r * 0.20F, stroke, r * 0.95F, 0xC89058, alpha);
                canvas.fillRect(cx - r * 0.65F, cy - r * 0.70F, r * 1.30F, r * 0.55F, color, alpha);
                canvas.fillRect(cx - r * 0.65F, cy - r * 0.70F, r * 1.30F, stroke * 0.45F, 0xFFFFFF, 0.35F * alpha);
                canvas.fillRect(cx - r * 0.10F, cy - r * 0.62F, r * 0.20F, r * 0.40F, shadow, 0.5F * alpha);
                canvas.fillCircle(cx, cy + r * 0.80F, r * 0.12F, color, alpha);
            }
            case NOTE -> {
                // The arc and the two slanted side lines meet near 0.15r below centre, and a bar
                // closes the top at -0.70r. Three thin vertical lines run inside.
                canvas.drawArc(cx, cy + r * 0.10F, r * 0.62F, stroke, 0.15707964F, 2.9845130F, color, alpha);
                canvas.drawLine(cx - r * 0.60F, cy + r * 0.15F, cx - r * 0.45F, cy - r * 0.75F, stroke, color, alpha);
                canvas.drawLine(cx + r * 0.60F, cy + r * 0.15F, cx + r * 0.45F, cy - r * 0.75F, stroke, color, alpha);
                canvas.drawLine(cx - r * 0.50F, cy - r * 0.70F, cx + r * 0.50F, cy - r * 0.70F, stroke, color, alpha);
                for (int i = -1; i <= 1; i++) {
                    canvas.drawLine(cx + i * r * 0.20F, cy - r * 0.68F, cx + i * r * 0.20F, cy + r * 0.60F, stroke * 0.35F, color, alpha);
                }
            }
            case CAMERA -> {
                // Body, top bump, a shadow lens ring, a lens tinted by a fixed 50 percent mix, and
                // a small fixed-colour dot.
                canvas.fillRect(cx - r * 0.75F, cy - r * 0.40F, r * 1.50F, r * 0.95F, color, alpha);
                canvas.fillRect(cx - r * 0.30F, cy - r * 0.60F, r * 0.55F, r * 0.25F, color, alpha);
                canvas.fillCircle(cx, cy + r * 0.08F, r * 0.36F, shadow, alpha);
                canvas.fillCircle(cx, cy + r * 0.08F, r * 0.20F, Canvas.mixColor(color, 0x46E0FF, 0.50F), alpha);
                canvas.fillCircle(cx + r * 0.52F, cy - r * 0.22F, r * 0.08F, 0xFFD257, alpha);
            }
            case HORN -> {
                // i runs to 10 inclusive, so t covers 0..1 in 11 steps. The angle moves from
                // 1.05*PI to 0.30*PI while dot radius grows from 0.07r to 0.31r. The overlapping
                // dots trace a curve that widens along its length.
                for (int i = 0; i <= 10; i++) {
                    float t = i / 10.0F;
                    double angle = Math.PI * (1.05 - 0.75 * t);
                    canvas.fillCircle(cx + (float) Math.cos(angle) * r * 0.60F + r * 0.05F,
                            cy + r * 0.10F - (float) Math.sin(angle) * r * 0.55F + r * 0.35F * t - r * 0.35F * t,
                            r * (0.07F + 0.24F * t), color, alpha);
                }
                // Two fixed-colour circles at the upper right, the smaller one drawn over the
                // larger.
                canvas.fillCircle(cx + r * 0.62F, cy - r * 0.62F, r * 0.30F, 0xFFD257, alpha);
                canvas.fillCircle(cx + r * 0.62F, cy - r * 0.66F, r * 0.22F, 0xFFF4E0, alpha);
            }
            case TREE -> {
                // The trunk is drawn before the canopy circles, so only its lower part shows. The
                // two lines splay out as roots.
                canvas.fillRect(cx - stroke * 0.60F, cy - r * 0.10F, stroke * 1.20F, r * 0.80F, 0xC89058, alpha);
                canvas.fillCircle(cx, cy - r * 0.30F, r * 0.50F, color, alpha);
                canvas.fillCircle(cx - r * 0.40F, cy - r * 0.05F, r * 0.32F, color, alpha);
                canvas.fillCircle(cx + r * 0.40F, cy - r * 0.05F, r * 0.32F, color, alpha);
                for (int side = -1; side <= 1; side += 2) {
                    canvas.drawLine(cx, cy + r * 0.60F, cx + side * r * 0.50F, cy + r * 0.80F, stroke * 0.60F, 0xC89058, alpha);
                }
            }
            case MOUNTAIN -> {
                canvas.fillTriangle(cx - r * 0.85F, cy + r * 0.60F, cx - r * 0.15F, cy - r * 0.70F, cx + r * 0.55F, cy + r * 0.60F, color, alpha);
                // The second, smaller peak blends in 25 percent of shadow and overlaps the right
                // side of the main peak.
                canvas.fillTriangle(cx - r * 0.05F, cy + r * 0.60F, cx + r * 0.42F, cy - r * 0.20F, cx + r * 0.90F, cy + r * 0.60F, Canvas.mixColor(color, shadow, 0.25F), alpha);
                // The snowcap shares the main apex at (-0.15r, -0.70r). Its base corners at -0.33r
                // and 0.03r lie on the main peak's edges at height -0.37r. For example, the left
                // edge from (-0.85, 0.60) reaches x of about -0.33 at y = -0.37.
                canvas.fillTriangle(cx - r * 0.33F, cy - r * 0.37F, cx - r * 0.15F, cy - r * 0.70F, cx + r * 0.03F, cy - r * 0.37F, 0xFFFFFF, alpha);
            }
            case BOW -> {
                // The arc is centred 0.30r left of cx. The thin vertical line is the string and
                // the horizontal line is the arrow, with a triangular head ending at 0.85r.
                canvas.drawArc(cx - r * 0.30F, cy, r * 0.80F, stroke, -1.2566371F, 1.2566371F, color, alpha);
                canvas.drawLine(cx + r * 0.0F, cy - r * 0.76F, cx + r * 0.0F, cy + r * 0.76F, stroke * 0.35F, color, alpha);
                canvas.drawLine(cx - r * 0.70F, cy, cx + r * 0.70F, cy, stroke * 0.60F, color, alpha);
                canvas.fillTriangle(cx + r * 0.55F, cy - r * 0.15F, cx + r * 0.85F, cy, cx + r * 0.55F, cy + r * 0.15F, color, alpha);
            }
            case ANVIL -> {
                // The horn-and-face quad is drawn first, then the waist and the foot. The white
                // strip lies along the top face at 35 percent alpha.
                canvas.fillQuad(cx - r * 0.80F, cy - r * 0.35F, cx - r * 0.30F, cy - r * 0.05F, cx + r * 0.70F, cy - r * 0.05F, cx + r * 0.70F, cy - r * 0.35F, color, alpha);
                canvas.fillRect(cx - r * 0.20F, cy - r * 0.05F, r * 0.55F, r * 0.40F, color, alpha);
                canvas.fillRect(cx - r * 0.50F, cy + r * 0.35F, r * 1.15F, r * 0.30F, color, alpha);
                canvas.fillRect(cx - r * 0.80F, cy - r * 0.35F, r * 1.50F, stroke * 0.40F, 0xFFFFFF, 0.35F * alpha);
                for (int i = 0; i < 3; i++) {
                    // Three spark dots sit at x offsets 0.10r, 0.35r and 0.60r. The middle one is
                    // raised by 0.12r.
                    canvas.fillCircle(cx + r * (0.10F + i * 0.25F), cy - r * (0.60F + 0.12F * (i % 2)), r * 0.07F, 0xFFD257, alpha);
                }
            }
            case BURST -> {
                for (int i = 0; i < 8; i++) {
                    // Eight spikes are spaced PI/4 apart and shifted by PI/8, so none points
                    // straight along an axis.
                    double angle = i * Math.PI / 4.0 + Math.PI / 8.0;
                    float cos = (float) Math.cos(angle);
                    float sin = (float) Math.sin(angle);
                    // Each spike's base runs between points 0.35r out at plus and minus 0.30
                    // radians, and its tip reaches 0.90r. The 0.42r disc drawn afterwards covers
                    // the bases.
                    canvas.fillTriangle(cx + (float) Math.cos(angle + 0.30) * r * 0.35F,
                            cy + (float) Math.sin(angle + 0.30) * r * 0.35F,
                            cx + cos * r * 0.90F, cy + sin * r * 0.90F,
                            cx + (float) Math.cos(angle - 0.30) * r * 0.35F,
                            cy + (float) Math.sin(angle - 0.30) * r * 0.35F,
                            color, alpha);
                }
                canvas.fillCircle(cx, cy, r * 0.42F, color, alpha);
                canvas.fillCircle(cx, cy, r * 0.20F, 0xFFFFFF, 0.8F * alpha);
            }
            case CHEVRONS -> {
                for (int i = 0; i < 3; i++) {
                    // Three chevrons start 0.40r apart from 0.55r left of centre. Each is 0.35r
                    // deep and 1.0r tall.
                    float ox = cx - r * 0.55F + i * r * 0.40F;
                    canvas.drawLine(ox, cy - r * 0.50F, ox + r * 0.35F, cy, stroke, color, alpha);
                    canvas.drawLine(ox + r * 0.35F, cy, ox, cy + r * 0.50F, stroke, color, alpha);
                }
            }
            case DRAGON -> {
                // The wing triangle blends in 20 percent of shadow and is drawn first, so the body
                // quad and the tail triangle overlap it.
                canvas.fillTriangle(cx - r * 0.10F, cy - r * 0.10F, cx + r * 0.70F, cy - r * 0.75F, cx + r * 0.35F, cy + r * 0.10F, Canvas.mixColor(color, shadow, 0.20F), alpha);
                canvas.fillQuad(cx - r * 0.75F, cy + r * 0.10F, cx - r * 0.40F, cy - r * 0.30F, cx + r * 0.20F, cy - r * 0.10F, cx + r * 0.30F, cy + r * 0.35F, color, alpha);
                canvas.fillTriangle(cx - r * 0.75F, cy + r * 0.10F, cx - r * 0.95F, cy + r * 0.35F, cx - r * 0.45F, cy + r * 0.30F, color, alpha);
                canvas.fillCircle(cx - r * 0.35F, cy - r * 0.05F, r * 0.08F, shadow, alpha);
                canvas.drawLine(cx + r * 0.20F, cy + r * 0.30F, cx + r * 0.10F, cy + r * 0.80F, stroke, color, alpha);
            }
            case HELM -> {
                // The dome arc runs from PI to 2*PI. Its fourth argument is r*0.50 rather than the
                // stroke width used by the other arcs.
                canvas.drawArc(cx, cy + r * 0.10F, r * 0.60F, r * 0.50F, 3.1415927F, 6.2831855F, color, alpha);
                canvas.fillRect(cx - r * 0.62F, cy + r * 0.08F, r * 1.24F, r * 0.20F, color, alpha);
                canvas.fillRect(cx - stroke * 0.50F, cy + r * 0.10F, stroke, r * 0.55F, color, alpha);
                for (int side = -1; side <= 1; side += 2) {
                    // Mirrored horn triangles in a fixed colour flare outward to plus or minus
                    // 0.95r.
                    canvas.fillTriangle(cx + side * r * 0.55F, cy - r * 0.20F, cx + side * r * 0.95F, cy - r * 0.85F, cx + side * r * 0.70F, cy - r * 0.05F, 0xFFF4E0, alpha);
                }
            }
            case GIANT -> {
                canvas.fillCircle(cx, cy - r * 0.20F, r * 0.55F, color, alpha);
                // The lower triangle blends color with 20 percent white, so it reads lighter than
                // the head circle above it.
                canvas.fillTriangle(cx - r * 0.55F, cy - r * 0.05F, cx, cy + r * 0.90F, cx + r * 0.55F, cy - r * 0.05F, Canvas.mixColor(color, 0xFFFFFF, 0.20F), alpha);
                canvas.fillRect(cx - r * 0.45F, cy - r * 0.35F, r * 0.90F, stroke * 0.90F, shadow, alpha);
                canvas.fillCircle(cx - r * 0.20F, cy - r * 0.15F, r * 0.08F, shadow, alpha);
                canvas.fillCircle(cx + r * 0.20F, cy - r * 0.15F, r * 0.08F, shadow, alpha);
            }
            // Any glyph kind without a case above draws nothing, leaving the badge face empty.
            default -> {
            }
        }
    }
}
