package org.example.hud;

import org.example.render.Canvas;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Self-test harness that re-poses the hero model through every weapon for screenshotting (wired via
 * the {@code cragnarok.weaponSheet} system property: start frame, frames per weapon, mode).
 */
final class WeaponSheetCapture {
    /**
     * The property is read once at class load, so setting it later has no effect.
     */
    static final String SHEET_PROPERTY = System.getProperty("cragnarok.weaponSheet");
    static final boolean ENABLED = SHEET_PROPERTY != null;

    private final int startFrame, framesPerWeapon;
    private final String mode;
    private final Game game;

    WeaponSheetCapture(Game game) {
        this.game = game;
        // Format is "start,framesPerWeapon,mode". When disabled the defaults only let the parsing
        // succeed; currentIndex returns -1 anyway. A non-number throws NumberFormatException here.
        String[] spec = ENABLED ? SHEET_PROPERTY.split(",") : new String[]{"0", "1"};
        startFrame = Integer.parseInt(spec[0].trim());
        // Must be at least 1, since currentIndex and applyFrame divide by it.
        framesPerWeapon = spec.length > 1 ? Integer.parseInt(spec[1].trim()) : 20;
        // Lower-cased with the ROOT locale, so "Cycle" matches. An empty or unknown mode changes
        // nothing in applyFrame.
        mode = spec.length > 2 ? spec[2].trim().toLowerCase(java.util.Locale.ROOT) : "";
    }

    /** The weapon's card on the self-test sheet, or -1 outside it. */
    private int currentIndex() {
        if (!ENABLED || game.frameCount < startFrame) return -1;
        // Start 100 with 20 frames per card puts frame 145 on card 2. After 2 × weapon count cards
        // the sheet ends and -1 comes back.
        int idx = (game.frameCount - startFrame) / framesPerWeapon;
        return idx < 2 * Game.Weapon.values().length ? idx : -1;
    }

    /**
     * Slots are the wrapped sequence twice: the first cycle equips to the belt (first-person
     * hand model), the second equips to the back (third-person model). The mode knobs apply to
     * every card alike.
     */
    private Game.Weapon weaponAt(int idx) {
        var ws = Game.Weapon.values();
        return ws[idx % ws.length];
    }

    private boolean isBackSlot(int idx) {
        return idx >= Game.Weapon.values().length;
    }

    /** Poses the current card: held weapon, ammo topped up, forced animation for the rendered mode. */
    void applyFrame() {
        int idx = currentIndex();
        if (idx < 0) return;
        Game.Weapon w = weaponAt(idx);
        game.selectedWeapon = w;
        game.weaponOverride = w;
        game.weaponSwapTimer = 0f;
        // Ammo is only topped up, never lowered.
        if (w.usesAmmo()) game.ammo[w.ordinal()] = Math.max(game.ammo[w.ordinal()], w.maxAmmo);
        // Back-slot cards render in third person.
        game.thirdPerson = isBackSlot(idx);
        int frameInWeapon = (game.frameCount - startFrame) % framesPerWeapon;
        switch (mode) {
            case "cycle" -> {
                // Replays the equip animation across the card's frames.
                game.weaponOverride = w;
                // The equip runs from 0.12 up to just under 0.37 of the swap across a card. With 20 frames,
                // frame 10 gives 0.245.
                game.weaponSwapTimer = 1f - (0.12f + 0.25f * frameInWeapon / framesPerWeapon);
            }
            case "charge" -> game.chargeAmount = 1f;
            case "fire" -> game.fireTime = 0.05f;
        }
    }

    /** Sheet PNG filename for {@code base} on the last frame of a card, or null. */
    String sheetName(String base) {
        int idx = currentIndex();
        // A name is given only once per card, on its final frame, and never for a null base.
        if (idx < 0 || (game.frameCount - startFrame) % framesPerWeapon != framesPerWeapon - 1 || base == null) {
            return null;
        }
        Game.Weapon w = weaponAt(idx);
        String grip = isBackSlot(idx) ? "tp" : "fp";
        // A single trailing ".png" is stripped before the suffix is added. %02d pads the ordinal,
        // so files sort by weapon up to ordinal 99.
        return String.format(java.util.Locale.ROOT, "%s-%s-%02d-%s.png", base.replaceFirst("\\.png$", ""),
                grip, w.ordinal(), w.name().toLowerCase(java.util.Locale.ROOT));
    }

    /** Always null. */
    float[] noOffsets() {
        return null;
    }

    /** Draws the current weapon's back-slot model beside the player. */
    void renderHeld() {
        int idx = currentIndex();
        if (idx < 0 || !isBackSlot(idx)) return;
        Game.Weapon w = weaponAt(idx);
        var aimSrc = game.player;
        // Horizontal forward vector from yaw. The model is placed 2.6 ahead, 0.8 along the side
        // perpendicular to it, and 0.5 above eye height.
        float aimFx = (float) Math.sin(aimSrc.yaw), aimFz = -(float) Math.cos(aimSrc.yaw);
        Vector3f bp = aimSrc.getEyePosition(new Vector3f()).add(aimFx * 2.6f - aimFz * 0.8f, 0.5f, aimFz * 2.6f + aimFx * 0.8f);
        var br = new Quaternionf().rotateY(-aimSrc.yaw - (float)(Math.PI / 2));
        var brs = new HeldItemRenderer.AnimState();
        brs.time = game.time;
        game.weapons.animator.renderItemWithState(w, bp, br, 2.2f, brs);
    }

    /** Draws the current weapon's icon three times on a 330x190 card, the last one dark. */
    void renderHud(Canvas canvas, float u) {
        int idx = currentIndex();
        // Back-slot cards are drawn in third person and get no icon card.
        if (idx < 0 || isBackSlot(idx)) return; // belt cards only
        Game.Weapon w = weaponAt(idx);
        // The card is 330 × 190 at scale u. The large icon uses size 50u, so s = 5u. The two small
        // icons below use 25u, and the right-hand one is the dark variant.
        canvas.fillRect(0, 0, 330 * u, 190 * u, 0xF4EFE4, 0.9f);
        WeaponModels.drawWeaponAt(canvas, w, 165 * u, 70 * u, 50 * u, 1f, false);
        WeaponModels.drawWeaponAt(canvas, w, 90 * u, 155 * u, 25 * u, 1f, false);
        WeaponModels.drawWeaponAt(canvas, w, 240 * u, 155 * u, 25 * u, 1f, true);
    }
}
