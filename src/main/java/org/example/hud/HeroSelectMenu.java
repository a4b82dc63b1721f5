package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.cloth.SurfaceProbe;
import org.example.game.Progression;
import org.example.render.Canvas;
import org.joml.Vector3f;

/**
 * The hero picker: a panel of hero cards, the selected hero's abilities
 * described in full and a strip of colourways, plus a posed preview of the
 * selected hero on a turning pedestal. Picking an unlocked hero or
 * colourway writes straight through to the saved settings.
 *
 * <p>{@link #activate} places the preview in front of a camera position;
 * {@link #update} then poses the hero there every frame.
 */
final class HeroSelectMenu {
    private final Game game;

    /** Index of the hero shown in the detail panel and the preview (-1 before the first reset). */
    int selectedRealm = -1;
    /** Colourway index shown for the selected hero. */
    int selectedSkin;

    final Vector3f position = new Vector3f();
    float yaw;
    float smoothing;
    /** Whether the preview has been placed; {@link #update} does nothing until then. */
    boolean active;
    /** Slide-out of the panel: 0 shows it fully, 1 moves it off the left edge. */
    float slide;

    /** The preview hero's rig. */
    private final Pose scene;
    private RopeSim emoteRig;
    private Hero emoteRealm;
    private float swayAngle;
    private float time;
    private float lastHeight;
    private final GroundProbe probe = new GroundProbe();
    final UltimateEffects animator;

    /**
     * A flat ground plane at {@link #groundY} for the preview rig: a ray
     * starting below it hits at once, a downward ray hits where it crosses
     * the plane within its length.
     */
    private static final class GroundProbe implements SurfaceProbe {
        float groundY;

        @Override
        public boolean probe(float ox, float oy, float oz, float dx, float dy, float dz, float maxT,
                             Vector3f point, Vector3f normal) {
            // A ray starting below the plane counts as a hit at its own origin.
            if (oy < groundY) {
                point.set(ox, oy, oz);
                normal.set(0, 1, 0);
                return true;
            }
            // A ray that is level or rising never reaches the plane from above. The small
            // threshold also avoids dividing by a near-zero dy.
            if (dy >= -1.0e-6f) return false;
            // t is measured in units of the direction vector. For example, oy 2, groundY 0 and dy
            // -0.5 give t 4, which is a hit only if maxT is at least 4.
            float t = (oy - groundY) / -dy;
            if (t > maxT) return false;
            point.set(ox + dx * t, groundY, oz + dz * t);
            normal.set(0, 1, 0);
            return true;
        }
    }

    HeroSelectMenu(Game game) {
        this.game = game;
        scene = new Pose();
        scene.physical = false;
        animator = new UltimateEffects(game);
    }

    /** The current match's realm index, or -1 outside a match. */
    int selectedRealmIndex() {
        RunManager match = game.match;
        return match != null && match.economy.activeMission != null ? match.economy.activeMission.realm().ordinal() : -1;
    }

    /** Realm heroes unlock through the realm unlocks; the others through progression in the current realm. */
    boolean isUnlocked(Hero hero) {
        return hero.isRealmHero()
                ? game.heroes.isUnlocked(hero)
                : Progression.isCharacterUnlocked(selectedRealmIndex(), hero.ordinal());
    }

    /** Show the equipped hero and its colourway, and restart the preview. */
    void reset() {
        selectedRealm = game.settings.hero;
        selectedSkin = game.settings.getSkin(selectedRealm);
        // Clearing active lets the next activate place the preview again.
        active = false;
        swayAngle = -0.9f;
        time = 0;
        animator.start(Hero.fromIndex(selectedRealm));
    }

    /** Equip a hero if it is unlocked and save the choice. */
    void select(Hero hero) {
        // Locked heroes are never written to the settings.
        if (!isUnlocked(hero)) return;
        game.settings.hero = hero.ordinal();
        game.settings.save();
        // A running match switches too, except for realm heroes.
        if (game.match != null && !hero.isRealmHero()) game.match.switchHero(hero.ordinal());
    }

    /**
     * Draw the hero picker panel. Returns true once "Back" is clicked.
     */
    boolean render(WidgetRenderer ui, float s) {
        Canvas batch = game.canvas;
        // The first render before any reset loads the equipped hero.
        if (selectedRealm < 0) reset();
        float panelW = 560 * s;
        // Squaring slide eases the motion. At slide 1 the panel's x is 80s - 680s = -600s, so its
        // right edge is at -40s, off screen.
        float panelX = 80 * s - slide * slide * (panelW + 120 * s);
        float panelY = 70 * s;
        float panelH = game.height - 150 * s;
        ui.drawPanel(panelX, panelY, panelW, panelH, Localization.translate("hero.title"));

        // Two-column grid of hero cards
        float pad = panelX + 26 * s;
        float cardW = panelW - 52 * s;
        float y = panelY + 76 * s;
        float cardH = 54 * s;
        float gap = 8 * s;
        float cellW = (cardW - gap) / 2;
        for (Hero hero : Hero.DISPLAY) {
            int i = hero.ordinal();
            int slot = hero.slot();
            // Even slots go in the left column and odd slots in the right, with slot/2 as the row.
            // Placement follows slot(), not the ordinal.
            float cellX = pad + (slot % 2) * (cellW + gap);
            float cellY = y + (slot / 2) * (cardH + gap);
            boolean locked = !isUnlocked(hero);
            boolean picked = game.settings.hero == i;
            boolean chosen = selectedRealm == i;
            batch.drawCard(cellX, cellY, cellW, cardH, chosen ? 1.0f : 0.70f);
            if (chosen) batch.drawOutline(cellX, cellY, cellW, cardH, 1.5f * s, 13214030, 1.0f);
            batch.fillRoundRect(cellX + 2 * s, cellY + 2 * s, 6 * s, cardH - 4 * s, hero.color, locked ? 0.35f : 1.0f, 4);
            float nameW = batch.fitTextSize(hero.displayName(), 22 * s, cellW - 100 * s, 1, 0.06f);
            batch.drawText(hero.displayName(), cellX + 18 * s, cellY + 7 * s, nameW, locked ? 10721414 : picked ? 14921301 : 15787988, 1.0f, 1, 0.06f);
            float roleW = batch.fitTextSize(hero.role(), 12 * s, cellW - 30 * s, 1, 0.10f);
            batch.drawText(hero.role(), cellX + 18 * s, cellY + 33 * s, roleW, 10721414, 1.0f, 1, 0.10f);
            if (locked) {
                drawOrnament(batch, cellX + cellW - 18 * s, cellY + 17 * s, 6 * s);
                batch.drawTextRight(hero.isRealmHero()
                        ? Localization.translate("hero.lockedRealm", HeroManager.realmOf(hero).label())
                        : Localization.translate("hero.lockedShort", hero.unlockLevel()),
                        cellX + cellW - 32 * s, cellY + 10 * s, 12 * s, 15773770, 1.0f, 1, 0.10f);
            } else if (picked) {
                batch.drawTextRight(Localization.translate("hero.picked"), cellX + cellW - 10 * s, cellY + 9 * s, 12 * s,
                        9686876, 1.0f, 1, 0.15f);
            } else if (hero.isRealmHero()) {
                batch.drawTextRight(Localization.translate("hero.new"), cellX + cellW - 10 * s, cellY + 9 * s, 11 * s,
                        hero.color, 1.0f, 1, 0.15f);
            }
            // A locked card can still be clicked. It is shown in the detail panel and preview, but
            // only unlocked heroes are equipped.
            if (ui.addOption("hero" + i, cellX, cellY, cellW, cardH) && ui.clicked) {
                selectedRealm = i;
                selectedSkin = game.settings.getSkin(selectedRealm);
                animator.start(hero);   // the menu's showcase follows the clicked card
                if (!locked) select(hero);
                game.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
            }
        }

        // Detail for the selected hero: name and role, description, passive,
        // the realm skill with its bound key, and the ultimate, each wrapped
        // to the panel width.
        float detailY = y + ((Hero.ALL.length + 1) / 2) * (cardH + gap);
        Hero hero = Hero.fromIndex(selectedRealm);
        float pitch = 15 * s;
        float textW = cardW;
        float cy = detailY + 8 * s;
        ui.drawLabelRow(hero.displayName() + "  -  " + hero.role(), pad, cy, cardW); cy += 28 * s;
        cy = drawWrappedText(batch, hero.description(), pad, cy, textW, pitch, 15787988) + 8 * s;
        batch.drawText(Localization.translate("hero.passive"), pad, cy, 12 * s,
                14921301, 1.0f, 1, 0.20f); cy += 18 * s;
        cy = drawWrappedText(batch, hero.passive(), pad, cy, textW, pitch, 15787988) + 8 * s;
        if (hero.isRealmHero()) {
            KeyRenderer.drawFormatted(batch, game.input, Localization.lookupFormatted("hero.skill"), new Object[]{hero.skillName(), HeroManager.DEFAULT_ACTION},
                    pad, cy, 12 * s, Canvas.mix(hero.color, 16777215, 0.25f), 1.0f, 0.20f, false);
            cy = drawWrappedText(batch, hero.skillDescription(), pad, cy + 18 * s, textW, pitch, 15787988) + 8 * s;
        }
        batch.drawText(Localization.translate("hero.ultimate", hero.ult.title()), pad, cy, 12 * s, hero.ult.color, 1.0f, 1, 0.20f); cy += 18 * s;
        drawWrappedText(batch, hero.ult.blurb(), pad, cy, textW, pitch, 15787988);

        // Lock banner above the Back button, or a note when the hero is unlocked.
        float noteY = panelY + panelH - 76 * s;
        if (!isUnlocked(hero)) {
            String bannerText = hero.isRealmHero()
                    ? game.heroes.unlockHint(hero)
                    : Localization.translate("hero.locked", hero.unlockLevel());
            // The realm hint may run long, so it gets a taller banner with wrapped lines. Other
            // text is shrunk to fit on one line.
            boolean dialogue = hero.isRealmHero();
            float bannerH = dialogue ? 58 * s : 44 * s;
            float bannerY = noteY - bannerH - 12 * s;
            batch.drawFrame(pad, bannerY, cardW, bannerH, 3811864, 0.92f, 4, 2 * s);
            batch.fillRoundRect(pad + 2 * s, bannerY + 2 * s, 5 * s, bannerH - 4 * s, 15773770, 1.0f, 4);
            drawOrnament(batch, pad + 24 * s, bannerY + bannerH / 2, 8 * s);
            if (dialogue) {
                drawWrappedTextCentered(batch, bannerText, pad + 44 * s, bannerY + 9 * s, cardW - 56 * s, 14 * s, 16769184);
            } else {
                float lh = batch.fitTextSize(bannerText, 14 * s, cardW - 56 * s, 1, 0.03f);
                batch.drawText(bannerText, pad + 44 * s, WidgetRenderer.centerTextY(bannerY, bannerH, lh), lh, 16769184, 1.0f, 1, 0.03f);
            }
        } else {
            batch.drawText(Localization.translate(hero.isRealmHero() ? "hero.fairNew" : "hero.fair"), pad, noteY - 26 * s,
                    12 * s, 10721414, 1.0f, 0, 0.02f);
        }

        // Colourway strip (bottom right of the screen)
        renderSkins(ui, batch, s, hero);

        // Back button
        return ui.drawTab("heroback", pad, noteY, cardW, 54 * s, Localization.translate("hero.done"), 11052186, true);
    }

    /**
     * The colourway strip: four swatches for the hero, the shown one framed
     * and the equipped one marked. Clicking shows a colourway and, when it
     * and the hero are unlocked, equips and saves it.
     */
    private void renderSkins(WidgetRenderer ui, Canvas batch, float s, Hero hero) {
        int count = 4;
        float tile = 58 * s;
        float gap = 12 * s;
        // With the values above the strip is 4*58s + 3*12s = 268s wide.
        float stripW = count * tile + (count - 1) * gap;
        float margin = 16 * s;
        float x = game.width - 60 * s - stripW;
        float y = game.height - 70 * s - tile - 58 * s;
        batch.drawBackdrop(x - margin, y - 40 * s, stripW + 2 * margin, tile + 104 * s, 1.0f);
        batch.drawText(Localization.translate("hero.colors"), x, y - 30 * s, 13 * s, 14921301, 1.0f, 1, 0.20f);
        boolean heroUnlocked = isUnlocked(hero);
        int equipped = game.settings.getSkin(hero.ordinal());
        for (int i = 0; i < count; i++) {
            float tileX = x + i * (tile + gap);
            boolean skinUnlocked = SkinDraw.isAvailable(game, hero, i);
            boolean shown = i == selectedSkin;
            // The equipped mark appears only when both the hero and the colourway are available.
            boolean worn = i == equipped && heroUnlocked && skinUnlocked;
            batch.drawFrame(tileX, y, tile, tile, shown ? 13214030 : 15458767, 1.0f, 8, 2 * s);
            float inset = 5 * s;
            batch.fillRoundRect(tileX + inset, y + inset, tile - 2 * inset, (tile - 2 * inset) * 0.6f,
                    SkinDraw.primaryColor(hero, i), skinUnlocked ? 1.0f : 0.4f, 4);
            batch.fillRoundRect(tileX + inset, y + inset + (tile - 2 * inset) * 0.6f, tile - 2 * inset, (tile - 2 * inset) * 0.4f,
                    SkinDraw.secondaryColor(hero, i), skinUnlocked ? 1.0f : 0.4f, 4);
            if (!skinUnlocked) {
                batch.drawTextCentered(Localization.translate("hero.skinLevel", SkinDraw.requiredLevel(hero, i)), tileX + tile / 2,
                        WidgetRenderer.centerTextY(y, tile, 14 * s), 14 * s, 15787988, 1.0f, 1, 0.05f);
            }
            if (worn) {
                batch.fillRoundRect(tileX + tile / 2 - 5 * s, y + tile + 4 * s, 10 * s, 4 * s, 14921301, 1.0f, 4);
            }
            if (ui.contains(tileX, y, tile, tile) && ui.clicked) {
                selectedSkin = i;
                // A locked colourway can be previewed but is never saved.
                if (skinUnlocked && heroUnlocked) {
                    game.settings.skins[hero.ordinal()] = i;
                    game.settings.save();
                }
                game.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
            }
        }
        String skinName = SkinDraw.skinName(hero, selectedSkin);
        boolean shownUnlocked = SkinDraw.isAvailable(game, hero, selectedSkin);
        batch.drawText(skinName, x, y + tile + 14 * s, 17 * s, shownUnlocked ? 15787988 : 10721414, 1.0f, 1, 0.06f);
        if (!shownUnlocked) {
            batch.drawTextRight(Localization.translate("hero.skinLocked", SkinDraw.requiredLevel(hero, selectedSkin)), x + stripW,
                    y + tile + 16 * s, 13 * s, 15773770, 1.0f, 1, 0.10f);
        }
    }

    /**
     * A padlock glyph: a dim backing disc, the lock body and the shackle
     * arc above it.
     */
    static void drawOrnament(Canvas batch, float cx, float cy, float size) {
        batch.fillCircle(cx, cy, size * 1.45f, 1708554, 0.70f);
        batch.fillRoundRect(cx - size * 0.6f, cy - size * 0.05f, size * 1.2f, size * 0.85f, 15773770, 1.0f, 4);
        batch.fillArc(cx, cy - size * 0.05f, size * 0.42f, size * 0.2f,
                (float) Math.PI, (float) Math.PI * 2f, 15773770, 1.0f);
    }

    /**
     * Draw text greedy-wrapped to a width, one measured line after another,
     * so explanatory copy flows inside its card instead of running off the
     * edge. Returns the y just past the last line.
     */
    static float drawWrappedText(Canvas batch, String body, float x, float y, float width, float lineH, int color) {
        return drawWrappedLines(batch, body, x, y, width, lineH, color, 0);
    }

    /** {@link #drawWrappedText} with text alignment 1 instead of 0. */
    static float drawWrappedTextCentered(Canvas batch, String body, float x, float y, float width, float lineH, int color) {
        return drawWrappedLines(batch, body, x, y, width, lineH, color, 1);
    }

    private static float drawWrappedLines(Canvas batch, String body, float x, float y, float width,
                                          float lineH, int color, int hAlign) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : body.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // The first word on a line is always accepted, so a word wider than the width
            // overflows on its own line rather than being split.
            if (!line.isEmpty() && batch.measureText(next, lineH, hAlign, 0.02f) > width) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        // An empty body yields no lines and returns y unchanged.
        if (!line.isEmpty()) lines.add(line.toString());
        for (String out : lines) {
            batch.drawText(out, x, y, lineH, color, 1.0f, hAlign, 0.02f);
            // Lines advance by 1.35 times the line height.
            y += lineH * 1.35f;
        }
        return y;
    }

    /**
     * Advance the preview: pose the selected hero on the pedestal in front
     * of the placed camera, turning slowly unless the viewer drags on the
     * right half of the screen, step its cape, and draw the pedestal.
     */
    void update(float dt) {
        if (!active) {
            return;
        }
        Hero hero = Hero.fromIndex(selectedRealm);
        time += dt;
        InputHandler input = game.input;
        float mouseX = (float) input.mouseX;
        if (input.isButtonDown(0) && input.mouseX > game.width * 0.5f) {
            // A drag turns the hero 0.012 radians per pixel of horizontal mouse movement.
            // Left-half drags are ignored so the panel stays usable.
            swayAngle += (mouseX - lastHeight) * 0.012f;
        } else {
            swayAngle += dt * 0.35f;
        }
        // The previous mouse x is stored every frame, not only while dragging, so a new drag
        // starts from the last frame's position without a jump.
        lastHeight = mouseX;
        // Yaw 0 gives forward (0, 0, -1) and right (1, 0, 0).
        Vector3f forward = new Vector3f((float) Math.sin(yaw), 0.0f, -(float) Math.cos(yaw));
        Vector3f right = new Vector3f((float) Math.cos(yaw), 0.0f, (float) Math.sin(yaw));
        // The pedestal sits 3.9/zoom ahead of the camera and 1.3/zoom to its right. For example,
        // zoom 2 gives 1.95 ahead and 0.65 right.
        Vector3f pedestal = new Vector3f(this.position).fma(3.9f / zoom, forward).fma(1.3f / zoom, right);
        // The pedestal is 1.5 below the camera, plus 0.3 for each zoom unit above 1. For example,
        // zoom 2 puts it 1.8 below.
        pedestal.y = this.position.y - 1.5f - (zoom - 1.0f) * 0.3f;
        // The ground plane sits at the pedestal height, so the cape rests on the pedestal rather
        // than the world floor.
        probe.groundY = pedestal.y;
        Pose.CameraPose state = scene.camera;
        state.position.set(pedestal).add(0.0f, animator.getLiftHeight(), 0.0f);
        // The state is rewritten every frame so the preview stands still apart from emotes. The
        // zero velocity is also what the cape simulation receives.
        state.velocity.zero();
        state.frame = 0;
        state.pitch = 0.0f;
        state.moving = false;
        // Adding pi turns the hero to face back toward the camera, and the sway turns it from
        // there.
        state.yaw = yaw + 3.1415927f + swayAngle;
        state.turnRate = 0.05f;
        state.grounded = true;
        state.scale = 1.0f;
        state.action = 0;
        state.shoot = false;
        // In each 9-long cycle one of four emotes plays between 5.2 and 8.2.
        float cycle = time % 9.0f;
        int round = (int) (time / 9.0f);
        int emoteSlot = (new int[]{2, 0, 3, 1})[round % 4];
        state.emote = cycle > 5.2f && cycle < 8.2f ? EmoteWheel.emoteFor(hero, emoteSlot) : 0;
        // The override applies at every point in the cycle, not only inside the emote window.
        if (emoteOverride >= 0) {
            state.emote = EmoteWheel.emoteFor(hero, emoteOverride);
        }
        // While the ultimate showcase plays, hold the cycle before its emote window.
        if (animator.isActive()) {
            // The clamp runs after this frame's emote was chosen, so it takes effect from the next
            // frame. It holds time at most 3 into the current cycle, short of the 5.2 emote
            // window. For example, time 24.5 becomes 21, and an emote already playing stops.
            time = Math.min(time, (int) (time / 9.0f) * 9 + 3);
        }
        animator.applyRenderState(state);
        scene.step(dt, probe);
        // A hero change swaps the cape: the old rig leaves the cloth list before the new one is
        // built.
        if (emoteRig == null || emoteRealm != hero) {
            if (emoteRig != null) {
                game.capeRenderer().remove(emoteRig);
            }
            emoteRig = new RopeSim(hero.getBaseRig(), hero.buildMesh());
            emoteRealm = hero;
        }
        // The tint is applied every frame, so a colourway click shows at once.
        SkinDraw.apply(emoteRig.settings, hero, selectedSkin);
        emoteRig.simulate(dt, scene.rigPose, probe, state.velocity, CraftRenderer.LIGHT_DIR);
        scene.attach(emoteRig);
        // While the showcase hides the hero, the cape still simulates but is neither submitted nor
        // drawn.
        if (!animator.isMirageWindow()) {
            game.capeRenderer().enqueue(emoteRig);
            game.robotPool.current().withHidden(selectedSkin, 0L).renderWithTint(scene, hero, Game.WHITE_TINT, Game.Weapon.RIFLE.color,
                    animator.isOverdriveCharged(), state.pitch, 0.0f, game.time);
        }
        animator.update(dt, pedestal, forward, probe, selectedSkin);
        // The pedestal turns at a fifth of the hero's sway.
        float spin = swayAngle * 0.2f;
        float pulse = 0.8f + 0.2f * (float) Math.sin(time * 2.5f);
        float red = Game.redOf(hero.color);
        float green = Game.greenOf(hero.color);
        float blue = Game.blueOf(hero.color);
        // Pedestal: base, trim, top and trim.
        game.blockBatch.addBoxTextured(pedestal.x, pedestal.y - 0.35f, pedestal.z, 1.72f, 0.22f, 1.72f, spin, 0.0f, 0.8f, 0.77f, 0.71f,
                0.0f, -1, -1, -1, -1);
        game.blockBatch.addBoxTextured(pedestal.x, pedestal.y - 0.29f, pedestal.z, 1.74f, 0.035f, 1.74f, spin, 0.0f, 0.95f, 0.72f, 0.3f,
                0.15f, -1, -1, -1, -1);
        game.blockBatch.addBoxTextured(pedestal.x, pedestal.y - 0.12f, pedestal.z, 1.4f, 0.24f, 1.4f, spin, 0.0f, 0.9f, 0.87f, 0.8f, 0.0f,
                -1, -1, -1, -1);
        game.blockBatch.addBoxTextured(pedestal.x, pedestal.y - 0.05f, pedestal.z, 1.42f, 0.03f, 1.42f, spin, 0.0f, 0.95f, 0.72f, 0.3f,
                0.15f, -1, -1, -1, -1);
        // Four sides: a glowing emblem in the hero's colour, a corner stud and an inlay on top.
        for (int i = 0; i < 4; i++) {
            float angle = spin + i * 3.1415927f / 2.0f;
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            // 0.705 is just past half the 1.4 top width, so each emblem sits on a side face.
            float sideX = pedestal.x + sin * 0.705f;
            float sideZ = pedestal.z + cos * 0.705f;
            game.blockBatch.addBoxTextured(sideX, pedestal.y - 0.14f, sideZ, 0.04f, 0.15f, 0.02f, angle, 0.0f, red * 1.6f * pulse,
                    green * 1.6f * pulse, blue * 1.6f * pulse, 1.0f, -1, -1, -1, -1);
            for (int side = -1; side <= 1; side += 2) {
                // Two bars flank each emblem, 0.06 along the face either side.
                game.blockBatch.addBoxTextured(sideX + cos * 0.06f * side, pedestal.y - 0.12f, sideZ - sin * 0.06f * side, 0.1f, 0.03f,
                        0.02f, angle, 0.0f, red * 1.6f * pulse, green * 1.6f * pulse, blue * 1.6f * pulse, 1.0f, -1, -1, -1, -1);
            }
            // Each stud is 45 degrees from its side, 1.1 from the centre.
            float cornerAngle = angle + 0.7853982f;
            float cornerX = pedestal.x + (float) Math.sin(cornerAngle) * 1.1f;
            float cornerZ = pedestal.z + (float) Math.cos(cornerAngle) * 1.1f;
            game.blockBatch.addBoxTextured(cornerX, pedestal.y - 0.22f, cornerZ, 0.1f, 0.06f, 0.1f, angle, 0.0f, 0.98f, 0.76f, 0.32f,
                    0.2f, -1, -1, -1, -1);
            game.blockBatch.addBoxTextured(pedestal.x + sin * 0.5f, pedestal.y + 0.004f, pedestal.z + cos * 0.5f, 0.14f, 0.02f, 0.14f,
                    angle, 0.0f, red * 1.4f * pulse, green * 1.4f * pulse, blue * 1.4f * pulse, 1.0f, -1, -1, -1, -1);
        }
    }

    /** Emote slot forced on the preview hero; -1 keeps the timed emote cycle. */
    private static final int emoteOverride = Integer.getInteger("cragnarok.heroEmote", -1);
    /** Preview zoom: the pedestal's distance from the camera is divided by it; at least 0.5. */
    private static final float zoom = Math.max(0.5f, Float.parseFloat(System.getProperty("cragnarok.heroZoom", "1")));

    void activate(Vector3f entryPosition, float entryYaw, float unused) {
        // Only the first call after a reset places the preview; later calls keep the position and
        // yaw. Smoothing is set on every call.
        if (!active) {
            position.set(entryPosition);
            yaw = entryYaw;
            active = true;
        }
        smoothing = 0.03f;
    }
}
