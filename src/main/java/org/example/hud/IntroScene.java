/*
 * Plays a timed intro animation of two words built from square glyph tiles. run() measures
 * wall-clock time from its start, plays each sound cue once when the timeline passes its
 * threshold, and draws one frame per iteration. It stops when input arrives after 0.3 s, when DUR
 * elapses, or when the window is asked to close. drawIntro sizes a tile grid from the framebuffer.
 * Before FADE_T it draws drawLetters' scatter-and-converge tiles; after FADE_T it draws
 * drawLetterTiles' settled words with shake, glow, ghost copies, rings, scanlines and a flash.
 * Every effect is a function of the time argument plus a deterministic hash, so render(time) can
 * reproduce any single frame.
 */
package org.example.hud;

import java.util.List;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL33.*;
import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;

/** Intro: animated voxel shatter + logo.
 *  Runs once with its own loop (input-skippable). Draws into the owned 2D
 *  canvas only, with its own viewport/clear. */
public final class IntroScene {
    private final long window; private final Canvas R; private final Effects A;
    private final InputHandler input;
    /**
     * Built once per instance; each int[] is read as a tile's column at [0] and its row at [1].
     */
    private final List<int[]> titleGlyphs = TextLayouts.glyphsFor(TITLE), subtitleGlyphs = TextLayouts.glyphsFor(SUBTITLE);
    public IntroScene(long window, Canvas r, Effects a, InputHandler input) { this.window = window; R = r; A = a; this.input = input; }

    public void run() {
        // The four flags make each sound cue fire exactly once; endFrame is called before the loop
        // starts, after every frame and again after the loop.
        double t0 = glfwGetTime(); boolean meteorSfx = false, whooshSfx = false, boomSfx = false, railSfx = false; input.endFrame();
        while (!glfwWindowShouldClose(window)) {
            float t = (float)(glfwGetTime() - t0); glfwPollEvents();
            // The 0.3 s guard keeps input arriving in the first moments from skipping the intro.
            if ((t > 0.3f && input.hasAnyInput()) || t > DUR) break;
            if (!meteorSfx && t > METEOR_T) { meteorSfx = true; A.play(Effects.SoundEvent.VOXEL_SHATTER, 0.55f, 1.35f); }
            if (!whooshSfx && t > WHOOSH_T) { whooshSfx = true; A.play(Effects.SoundEvent.METEOR_WHOOSH, 0.55f, 1.6f); }
            // The impact cue layers three sounds at different volumes and pitches in the same
            // frame.
            if (!boomSfx && t > IMPACT_T) { boomSfx = true;
                A.play(Effects.SoundEvent.GOD_IMPACT, 1f, 0.9f); A.play(Effects.SoundEvent.CHARGE_READY_HEAVY, 1f, 0.62f); A.play(Effects.SoundEvent.BODY_THUD, 0.9f, 0.55f); }
            if (!railSfx && t > RAIL_T) { railSfx = true; A.play(Effects.SoundEvent.SNIPER_CHARGE, 0.25f, 2.2f); }
            drawIntro(t); glfwSwapBuffers(window); input.endFrame();
        }
        input.endFrame();
    }

    /** Draws a single intro frame at the given time, without running the loop. */
    public void render(float time) { drawIntro(time); }

    /**
     * Deterministic integer mix of two ints into a float in [0, 1): the low 24 bits are divided by
     * 2^24, so the same (a, b) always gives the same value.
     */
    private static float hash(int a, int b) { int h = a * 0x27D4EB2D ^ b * 0x165667B1; h = (h ^ (h >>> 15)) * 0x85EBCA6B; h = (h ^ (h >>> 13)) * 0xC2B2AE35; h = h ^ (h >>> 16); return (h & 0xFFFFFF) / 16777216f; }
    private static float clamp01(float v) { return Math.clamp(v, 0f, 1f); }
    /**
     * Smoothstep: u is clamped to [0, 1] and eased as 3u² − 2u³, so x halfway between a and b
     * gives 0.5; a must differ from b.
     */
    private static float smooth(float a, float b, float x) { float u = clamp01((x - a) / (b - a)); return u * u * (3f - 2f * u); }
    /**
     * Returns 0 for negative x, which keeps every effect keyed on timeAfter dark before the
     * impact; it returns 1 at x = 0, and with k = 9 and x = 0.1 it returns e^-0.9 ≈ 0.41.
     */
    private static float decay(float x, float k) { return x < 0f ? 0f : (float) Math.exp(-x * k); }

    /** Intro timings, in seconds of the intro timeline. */
    private static final float METEOR_T = 0.12f, WHOOSH_T = 0.53f, IMPACT_T = 0.94f, CHARGE_T = 1.05f, RAIL_T = 1.05f,
            FADE_T = 0.95f,
            FADE_END = 2.35f, DUR = 2.9f, STROKE_RATIO = 0.36f;
    private static final String TITLE = "VOXARA", SUBTITLE = "STUDIOS";
    /**
     * Colours are 24-bit ints; drawLetterTiles treats a faceFill of 0 as no flat fill, so black
     * cannot be passed as a ghost colour.
     */
    private static final int
            GOLD_HI = 0xFFF8C8, ORANGE = 0xFFA228, TITLE_SIDE = 0x8A1A66, TEAL = 0x4A0C3C,
            MAG_LIGHT_1 = 0x8AF4FF, SUB_FILL = 0x1C3C8A, RED = 0xFF2A6A,
            MAG_DARK = 0x2AF0FF, GLOW_ORANGE = 0xFF8A2A;

    private void drawIntro(float time) {
        // The framebuffer size is queried on every frame, so the layout follows window resizes.
        int[] pw = new int[1], ph = new int[1]; glfwGetFramebufferSize(window, pw, ph); int w = pw[0], h = ph[0];
        // Draws to the default framebuffer with a full viewport and clear, regardless of what was
        // bound before.
        glBindFramebuffer(GL_FRAMEBUFFER, 0); glViewport(0, 0, w, h); glClearColor(0f, 0f, 0f, 1f); glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        // timeAfter is negative until FADE_T (0.95 s); fade falls from 1 to 0 between 2.35 s and
        // 2.85 s, so at 2.6 s it is 0.5.
        R.resize(w, h); float timeAfter = time - FADE_T, fade = 1f - smooth(FADE_END, DUR - 0.05f, time);
        float cx = w / 2f, cy = h * 0.47f;
        // glyph cell size: the title spans at most half the width or a quarter of the height
        float cell = Math.round(Math.min(w * 0.5f / TextLayouts.widthOf(TITLE), h * 0.26f / 7f)), stroke = Math.max(2, Math.round(cell * STROKE_RATIO)), rowGap = cell * 1.5f;
        // Example with the height limit at h = 900: cell = round(33.43) = 33 and stroke =
        // round(11.88) = 12; titleH is 231, rowGap is 49.5, etH is 84 and totH is 364.5, so the
        // block's top sits about 182 px above cy.
        float titleH = 7 * cell, etH = 7 * stroke, totH = titleH + rowGap + etH, startX = Math.round(cx - TextLayouts.widthOf(TITLE) * cell / 2f), totY = Math.round(cy - totH / 2f);
        // The subtitle uses stroke as its tile size and is centred on cx one rowGap below the
        // title.
        float etStartX = Math.round(cx - TextLayouts.widthOf(SUBTITLE) * stroke / 2f), etStartY = Math.round(totY + titleH + rowGap);

        // Hash inputs change 30 times per second, so shake and jitter update at a fixed rate
        // whatever the frame rate.
        int stepIdx = (int)(time * 30f);
        // screen shake after the impact
        float death = cell * 0.55f * decay(timeAfter, 9f);
        // decay returns 0 before the impact, so there is no shake then; at the impact each axis
        // offset lies within ±0.55 cell and then fades out.
        float shakeX = (hash(stepIdx, 11) - 0.5f) * 2f * death, shakeY = (hash(stepIdx, 12) - 0.5f) * 2f * death;
        // Background gradient appears only after FADE_T, its strength falling from 1.0 toward 0.55
        // and scaled by fade.
        if (timeAfter > 0f) { float glow = (0.55f + 0.45f * decay(timeAfter, 3f)) * fade;
            R.fillGradient(0f, 0f, w, h / 2f, 0x0A0418, glow, 0x2C1452, glow);
            R.fillGradient(0f, h / 2f, w, h / 2f, 0x2C1452, glow, 0x0A0418, glow); }
        // The glow starts 0.1 s before the impact; the min(1, …·10) term ramps it in over that 0.1
        // s.
        if (timeAfter > -0.1f) { float flicker = 0.85f + 0.15f * (float) Math.sin(time * 3.2f);
            float glowA = Math.min(1f, (timeAfter + 0.1f) * 10f) * (0.45f * flicker + 1.2f * decay(timeAfter, 5f)) * fade, titleW = TextLayouts.widthOf(TITLE) * cell;
            // Discs are drawn from the largest (k = 28, 0.872 × title width) to the smallest (k =
            // 1, 0.224 ×); alpha grows as (29 − k) / 3, so the inner layers stack brighter.
            for (int k = 28; k >= 1; k--)
                R.drawGlow(cx + shakeX, totY + 3.5f * cell + shakeY, titleW * (0.2f + k * 0.024f),
                        Canvas.mix(GLOW_ORANGE, 0xFFE8B0, decay(timeAfter, 4f)), glowA * 0.0045f * (29 - k) / 3f);
        }

        // Before the impact the tiles fly in; afterwards they are drawn fixed on the grid.
        if (timeAfter < 0f) drawLetters(time, cx, cy, startX, totY, etStartX, etStartY, cell, stroke);
        else {
            // chromatic ghost copies offset to both sides
            float ghost = cell * (0.7f * decay(timeAfter, 6f) + 0.35f * pulse(timeAfter));
            // The ghost offset starts at 0.7 cell, decays, and gains 0.35 cell inside pulse
            // windows; below 0.3 px the ghosts are skipped. Subtitle ghosts shift 0.6 times as
            // far.
            if (ghost > 0.3f) {
                // The ghosts use a non-zero faceFill and glitchy false, so they are flat
                // single-colour copies at 70% of fade.
                drawLetterTiles(startX + shakeX + ghost, totY + shakeY, etStartX + shakeX + ghost * 0.6f, etStartY + shakeY, cell, stroke, timeAfter, fade * 0.7f, RED, false);
                drawLetterTiles(startX + shakeX - ghost, totY + shakeY, etStartX + shakeX - ghost * 0.6f, etStartY + shakeY, cell, stroke, timeAfter, fade * 0.7f, MAG_DARK, false);
            }
            // faceFill 0 with glitchy true draws the full shaded tiles, including their side
            // faces.
            drawLetterTiles(startX + shakeX, totY + shakeY, etStartX + shakeX, etStartY + shakeY, cell, stroke, timeAfter, fade, 0, true);
            // Rings run only for 0.8 s after the impact; ringA falls linearly to 0 at 0.8, and
            // ringW stays positive (0.32 cell + 2 at the end).
            if (timeAfter < 0.8f) {
                // expanding shockwave rings
                float ringR = cell * 2f + timeAfter * Math.max(w, h) * 1.5f, ringW = cell * (1.6f - timeAfter * 1.6f) + 2f, ringA = (1f - timeAfter / 0.8f) * 0.8f;
                int[] ringCols = {0xFF3050, 0x40FF80, 0x4070FF};
                // k − 1 gives offsets of −1, 0 and +1, spreading the three coloured rings around
                // ringR by 0.35 cell, a spacing that widens with time.
                for (int k = 0; k < 3; k++) R.drawRing(cx, cy, ringR + (k - 1) * cell * 0.35f * (1f + timeAfter * 4f), ringW, ringCols[k], ringA * 0.75f);
                R.drawRing(cx, cy, ringR * 0.7f, ringW * 0.5f, 0xFFFFFF, ringA * 0.5f);
            }
        }
        // scanlines and a rolling bright band
        float scan = (0.28f * decay(timeAfter, 3f) + 0.06f + 0.1f * pulse(timeAfter)) * fade;
        // The line spacing is at least 3 px; h = 900 gives round(3.75) = 4, and each dark bar
        // fills 40% of that spacing.
        if (timeAfter > 0f && scan > 0.01f) {
            float gap = Math.max(3, Math.round(h / 240f));
            for (float y = 0f; y < h; y += gap) R.fillRect(0f, y, w, gap * 0.4f, 0, scan);
            // The band's y cycles through 1.2 screen heights every 1.2 / 0.9 ≈ 1.33 s, starting 6%
            // above the top, so it passes off the bottom before wrapping.
            R.fillGradient(0f, time * 0.9f % 1.2f * h - h * 0.06f, w, h * 0.06f, 0xFFFFFF, 0f, 0xFFFFFF, 0.05f * fade);
        }
        // white flash on the impact and on the shatter
        float sk = Math.max(timeAfter >= 0f ? decay(timeAfter, 9f) * 0.9f : 0f, timeAfter < 0f && time > METEOR_T ? decay(time - METEOR_T, 14f) * 0.5f : 0f);
        if (sk > 0.01f) R.fillRect(0, 0, w, h, 0xFFF4E8, sk);
        // Size and position scale against a 900 px tall screen; the hint fades in over the first
        // third of a second and fades out with fade.
        R.drawText(Localization.translate("hud.skipIntro"), w / 2f, h - 44f * (h / 900f), 15f * (h / 900f), 0x6A7088,
                0.6f * Math.min(1f, time * 3f) * fade, 1, 0.25f);
        R.flush();
    }

    /**
     * Linear scan of the tile list; drawLetterTiles uses it to test whether a tile has a tile
     * directly above it.
     */
    private static boolean containsCell(List<int[]> t, int c, int r) { for (int[] v : t) if (v[0] == c && v[1] == r) return true; return false; }
    /**
     * Equals 1 only while timeAfter is in [0.62, 0.69) or [1.05, 1.10), which is timeline
     * 1.57–1.64 s and 2.00–2.05 s.
     */
    private static float pulse(float t) { return Math.max(inRange(t, 0.62f, 0.07f), inRange(t, CHARGE_T, 0.05f)); }
    /**
     * Half-open interval [a, a + b).
     */
    private static float inRange(float v, float a, float b) { return v >= a && v < a + b ? 1f : 0f; }

    /** Pre-impact phase: a growing flash, then every glyph tile scatters from the centre
     *  and converges onto its grid cell. */
    private void drawLetters(float time, float cx, float cy, float startX, float startY, float etStartX, float etStartY, float cell, float stroke) {
        // Before METEOR_T only a flash grows: s runs from 0 to 1, and six halo discs are drawn
        // from large to small under a white core.
        if (time < METEOR_T) { float s = time / METEOR_T;
            for (int r = 6; r >= 1; r--) R.drawGlow(cx, cy, cell * (0.3f + s * 0.8f) * r * 0.5f, 0xFFF0C0, 0.10f * s);
            R.drawGlow(cx, cy, cell * 0.4f * s, 0xFFFFFF, s);
            return;
        }
        // Tiles are indexed across both words, subtitle tiles after title tiles, so hash(n, …)
        // gives each tile its own direction and delay.
        int totalTiles = titleGlyphs.size() + subtitleGlyphs.size();
        for (int n = 0; n < totalTiles; n++) {
            boolean title = n < titleGlyphs.size(); int[] g = title ? titleGlyphs.get(n) : subtitleGlyphs.get(n - titleGlyphs.size());
            float vs = title ? cell : stroke;
            float tx = (title ? startX : etStartX) + g[0] * vs, ty = (title ? startY : etStartY) + g[1] * vs;
            // The shatter completes over 0.30 s with a cubic ease-out; a progress of 0.5 gives k =
            // 0.875.
            float shatter = clamp01((time - METEOR_T) / 0.30f), k = 1f - (float) Math.pow(1f - shatter, 3);
            // The angle covers a full turn; taking the square root of the hash spreads distances
            // evenly over the disc area, giving 0.04 to 0.48.
            float ang = hash(n, 1) * 6.2832f, dist = 0.04f + 0.44f * (float) Math.sqrt(hash(n, 2));
            float sp = Math.max(cell * 14f, 1f);
            // The scatter is an ellipse wider than it is tall; with cell 33, sp is 462 and the
            // largest x offset is about 0.48 × 462 × 2.2 ≈ 488 px.
            float sx = cx + (float) Math.cos(ang) * dist * sp * 2.2f,
                  sy = cy + (float) Math.sin(ang) * dist * sp * 1.3f;
            // staggered cubic ease back onto the grid
            float delay = 0.57f + hash(n, 3) * 0.10f, u = clamp01((time - delay) / (FADE_T - delay)), lock = u * u * u;
            // delay falls between 0.57 s and 0.67 s per tile; lock rises cubically from 0 at delay
            // to exactly 1 at FADE_T, so each tile sits on its cell when the fixed-grid phase
            // begins.
            float explodedX = cx + (sx - cx) * k,
                  explodedY = cy + (sy - cy) * k;
            float curX = explodedX + (tx - explodedX) * lock, curY = explodedY + (ty - explodedY) * lock;
            // Tiles grow from 45% to full size as they lock into place; subtitle tiles are drawn
            // 1.2 times larger.
            float size = vs * (0.45f + 0.55f * lock) * (title ? 1f : 1.2f);
            int color = Canvas.mix(0xFFFFFF, title ? ORANGE : MAG_LIGHT_1, clamp01((time - METEOR_T) * 3f) * (1f - lock * 0.6f));
            // The trail points back toward the scatter point and is capped at 5 cells; the + 0.001
            // avoids dividing by zero when the tile starts on its target.
            if (lock > 0.05f) { float dx = tx - sx, dy = ty - sy, len = (float) Math.sqrt(dx * dx + dy * dy) + 0.001f,
                    trail = Math.min(len * 0.25f, cell * 5f) * lock;
                R.drawLine(curX + size / 2, curY + size / 2, curX + size / 2 - dx / len * trail, curY + size / 2 - dy / len * trail, size * 0.6f, color, 0.35f); }
            // A faint halo twice the tile size is drawn under the solid tile.
            R.fillRect(curX - size * 0.5f, curY - size * 0.5f, size * 2f, size * 2f, color, 0.08f);
            R.fillRect(curX, curY, size, size, color, 0.95f);
        }
    }

    /** Draws both words as tiles. A non-zero faceFill draws flat single-colour copies;
     *  glitchy adds the extruded side faces. The subtitle is revealed left to right.
     */
    private void drawLetterTiles(float startX, float startY, float etStartX, float etStartY, float cell, float stroke, float timeAfter, float alpha, int faceFill, boolean glitchy) {
        // Copies that are nearly invisible are skipped.
        if (alpha <= 0.01f) return;
        int stepIdx = (int)((timeAfter + 10f) * 30f);
        // vibPow drives the row jitter; shimmerR is the shimmer sweep position, which starts at
        // 0.35 s and moves 0.8 word widths per second.
        float vibPow = decay(timeAfter, 5f) + pulse(timeAfter), shimmerR = (timeAfter - 0.35f) * 0.8f;

        // All side faces are drawn before any front face, so the fronts overlap them; flat copies
        // start at pass 1 and never draw side faces.
        for (int pass = glitchy ? 0 : 1; pass < 2; pass++) // pass 0: side faces, pass 1: front faces
            for (int word = 0; word < 2; word++) {
                List<int[]> glyph = word == 0 ? titleGlyphs : subtitleGlyphs; float u = word == 0 ? cell : stroke;
                float x0 = word == 0 ? startX : etStartX,
                        y0 = word == 0 ? startY : etStartY; int wordLen = TextLayouts.widthOf(word == 0 ? TITLE : SUBTITLE);
                // The subtitle reveal fraction is 0 until 0.08 s after the impact and reaches 1 at
                // 0.38 s; columns at or beyond it are skipped.
                float move = word == 0 ? 1f : clamp01((timeAfter - 0.08f) / 0.3f);
                for (int[] tts : glyph) { float xt = (float) tts[0] / wordLen;
                    if (word == 1) { if (xt >= move) continue; }
                    // random horizontal jitter per row pair
                    int ribCol = (tts[1] + (word == 0 ? 0 : 20)) / 2; float dx = 0f;
                    // With a chance of about 35% scaled by vibPow (capped at 1), a row pair shifts
                    // sideways by up to ±1.75 u.
                    if (vibPow > 0.02f && hash(ribCol * 131 + stepIdx, 7) < 0.35f * Math.min(1f, vibPow)) {
                        dx = (hash(ribCol + stepIdx * 17, 8) - 0.5f) * u * 3.5f * Math.min(1f, vibPow);
                    }
                    float px = x0 + tts[0] * u + dx, py = y0 + tts[1] * u;
                    // The shiv gap, at least 1 px, trimmed from each tile keeps neighbouring tiles
                    // visibly separate.
                    float shiv = Math.max(1, Math.round(u * 0.07f));
                    if (faceFill != 0) { R.fillRect(px, py, u - shiv, u - shiv, faceFill, alpha); continue; }
                    // Side faces are two parallelograms extruded 0.3 u down and to the right from
                    // the tile's right and bottom edges.
                    if (pass == 0) { float d = u * 0.30f; int dk = word == 0 ? TITLE_SIDE : SUB_FILL;
                        R.drawPolygon(px + u - shiv, py, px + u - shiv, py + u - shiv, px + u - shiv + d, py + u - shiv + d, px + u - shiv + d, py + d, dk, alpha);
                        R.drawPolygon(px, py + u - shiv, px + d, py + u - shiv + d, px + u - shiv + d, py + u - shiv + d, px + u - shiv, py + u - shiv,
                                word == 0 ? TEAL : Canvas.shade(SUB_FILL, 0.7f), alpha); continue; }
                    // grad whitens the title right after the impact and whitens subtitle columns
                    // within 1/6 of the reveal edge; shim is a diagonal band about 1/8 word wide
                    // centred on shimmerR.
                    float grad = word == 0 ? decay(timeAfter, 7f) : clamp01(1f - (move - xt) * 6f),
                            shim = Math.max(0f, 1f - Math.abs(xt + tts[1] / 7f * 0.2f - shimmerR) * 8f) * 0.75f;
                    // The title's base colour runs from gold at row 0 to orange at row 6.
                    int lit = Canvas.mix(word == 0 ? Canvas.mix(GOLD_HI, ORANGE, tts[1] / 6f) : MAG_LIGHT_1, 0xFFFFFF, Math.max(grad, shim));
                    R.fillRect(px - u * 0.35f, py - u * 0.35f, u * 1.7f, u * 1.7f, lit, alpha * 0.07f); R.fillRect(px, py, u - shiv, u - shiv, lit, alpha);
                    // A lighter strip marks the top edge of each tile that has no tile above it.
                    if (tts[1] == 0 || !containsCell(glyph, tts[0], tts[1] - 1))
                        R.fillRect(px, py, u - shiv, Math.max(1f, u * 0.18f), Canvas.mix(lit, 0xFFFFFF, 0.5f), alpha);
                }
            }
    }
}
