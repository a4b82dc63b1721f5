/*
 * Builds voxel models of held weapons out of tinted boxes sent to a BlockBatchRenderer, and draws
 * flat 2D weapon icons onto a Canvas. Every 3D entry point first calls begin to fix an origin,
 * rotation and scale. The part helpers then take boxes in weapon-local coordinates, which
 * transformPoint and drawPartCore carry into world space, optionally through a temporary swing
 * pivot bounded by setSwing and clearSwing. renderWeapon builds a first-person pose from
 * per-weapon offsets, keyframe tables and AnimState timers, draws the model and returns a world
 * point near the weapon. renderAttackFx, renderItem and applyTwoHandGrip instead start from rig
 * bones or a given transform. The transform, the swing, the scratch vectors and the per-hand trail
 * history are instance fields kept between calls, so each item's begin and its draws must finish
 * before the next begin, and a returned vector is overwritten by the next call.
 */
package org.example.hud;

import static java.lang.Math.*;

import org.example.cloth.PlayerRig;
import org.example.cloth.Pose;
import org.example.hud.Game.Weapon;
import org.example.render.BlockBatchRenderer;
import org.example.render.Canvas;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class HeldItemRenderer {
    static final float SCALE_SMALL = 0.7f;
    /**
     * Multiplies the caller's scale in renderItem and fixes the grip scale in applyTwoHandGrip; it
     * has the same value as the 1.1 that renderAttackFx passes to begin, so grip points land on
     * the drawn model.
     */
    static final float SCALE_LARGE = 1.1f;

    /**
     * Supplies blockBatch, the target of every begin call and of the trail segments, plus the time
     * used by renderItem and the random source for the GREATAXE jitter.
     */
    final Game context;
    final WeaponController3 colors;

    /**
     * Set only by begin; drawPartCore writes every voxel here, so no part may be drawn before the
     * first begin.
     */
    private BlockBatchRenderer drawer;

    /**
     * Animation inputs read while drawing. The timers windup, pullback, reach, stretch and tilt
     * default to 9, which is above every threshold the drawing code tests (the largest is 1.2, for
     * stretch), so an untouched timer shows the resting pose.
     */
    static final class AnimState {
        float power;
        float glow = 1f;
        float time;
        /**
         * Every check on progress is either progress >= 0 or progress > 0, so -1 turns off all
         * action animation (reload, pump, zoom, fuse).
         */
        float progress = -1f;
        float sway;
        float reach = 9f;
        float pullback = 9f;
        float stretch = 9f;
        float windup = 9f;
        float burst;
        float tilt = 9f;
        float tiltAlt = 9f;
        boolean aiming;
        boolean charging;
        boolean flaming;
        boolean reeled;
        boolean flareLeft = true;
        boolean flareRight = true;
        boolean sparking;
        /**
         * A negative value is drawn as full: 6 lit chambers for RUNEMINE, 3 rune rings for
         * DRAUPNIR, a full SURTR gauge. BIFROST only tests ammo != 0, so -1 also counts as lit
         * there.
         */
        int ammo = -1;
        /**
         * Number of shells drawn side by side in the ROCKET model while power is above zero.
         */
        int count = 1;
        /**
         * Chooses the keyframe table. GREATAXE uses table A at step 1 and table B otherwise. The
         * first twin axe uses A at step 2 and B at step 4; the second uses A at step 3; any other
         * step holds the base pose.
         */
        int comboStep;

        /**
         * Restores the defaults and returns this for chaining. It leaves time and sparking
         * untouched, which is why renderItem sets both right after calling it.
         */
        AnimState reset() {
            power = 0f;
            glow = 1f;
            progress = -1f;
            sway = 0f;
            tiltAlt = tilt = 9f;
            windup = stretch = pullback = reach = 9f;
            burst = 0f;
            flaming = reeled = charging = aiming = false;
            flareRight = flareLeft = true;
            ammo = -1;
            count = 1;
            comboStep = 0;
            return this;
        }
    }

    /**
     * origin, rotation and scale are the current item frame written by begin; tmpRotation is
     * scratch space for each part's combined orientation.
     */
    private final Vector3f origin = new Vector3f();
    private final Vector3f partPos = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();
    private final Quaternionf tmpRotation = new Quaternionf();
    private final Quaternionf swingRotation = new Quaternionf();
    private final Vector3f swingPivot = new Vector3f();
    /**
     * True when the item rotation differs measurably from identity; it lets drawPartCore skip the
     * quaternion work for upright items.
     */
    private boolean tilted;
    private boolean hasSwing;
    private float scale = 1f;
    /**
     * Used as a three-float buffer that receives the angles from RobotRenderer.toEulerAngles in
     * drawPartCore.
     */
    private final float[] lightColor = new float[3];

    final AnimState state = new AnimState();

    HeldItemRenderer(Game context, WeaponController3 colors) {
        this.context = context;
        this.colors = colors;
    }

    /**
     * Must run before any part draw. origin and rotation copy components through JOML set, so
     * renderWeapon can pass its own partPos and rotation fields and then overwrite partPos during
     * the part draws.
     */
    private void begin(BlockBatchRenderer drawer, Vector3f position, Quaternionf quaternion, float scale) {
        this.drawer = drawer;
        origin.set(position);
        rotation.set(quaternion);
        // A unit quaternion with |w| near 1 is nearly the identity; abs covers q and -q, which
        // give the same rotation. The cutoff 0.99999 corresponds to a turn of about 0.009 rad.
        tilted = Math.abs(quaternion.w) < 0.99999f;
        this.scale = scale;
        // Drops any swing left over from the previous item so it cannot carry into this one.
        hasSwing = false;
    }

    /**
     * Parts drawn until clearSwing turn by this rotation around the pivot. The axis order
     * Y(-xRot), X(yRot), Z(zRot) matches the per-part rotation in drawPartCore and the item
     * rotation in renderWeapon.
     */
    private void setSwing(float x, float y, float z, float xRot, float yRot, float zRot) {
        swingPivot.set(x, y, z);
        swingRotation.identity().rotateY(-xRot).rotateX(yRot).rotateZ(zRot);
        hasSwing = true;
    }

    private void clearSwing() {
        hasSwing = false;
    }

    /**
     * Maps a local point into the world and writes it into out, which it also returns. The swing
     * runs around its pivot before scaling, so pivots use the same units as part coordinates. Then
     * come scale, rotation and origin. Example: scale 0.7, no swing, identity rotation, origin
     * (1,2,3) and point (0,0.1,0) give (1, 2.07, 3).
     */
    private Vector3f transformPoint(float x, float y, float z, Vector3f out) {
        out.set(x, y, z);
        if (hasSwing) {
            out.sub(swingPivot);
            swingRotation.transform(out);
            out.add(swingPivot);
        }
        return rotation.transform(out.mul(scale)).add(origin);
    }

    /**
     * An unrotated part that uses the same palette id in both slots and multiplies that palette by
     * the tint.
     */
    private void drawPartTinted(float x, float y, float z, float sx, float sy, float sz, int palette, float tr, float tg, float tb, float ta) {
        drawPartCore(x, y, z, sx, sy, sz, 0f, 0f, 0f, palette, palette, tr, tg, tb, ta);
    }

    private void drawPartOffset(float x, float y, float z, float sx, float sy, float sz, float rx, float ry, float rz, int palette, float tr, float tg, float tb, float ta) {
        drawPartCore(x, y, z, sx, sy, sz, rx, ry, rz, palette, palette, tr, tg, tb, ta);
    }

    /**
     * A plain-colour part. Both palette slots are -1, each channel of color is scaled by
     * brightness, and the last tint value is fixed at 1.
     */
    private void drawColoredPart(float x, float y, float z, float sx, float sy, float sz, int color, float brightness) {
        drawPartCore(x, y, z, sx, sy, sz, 0f, 0f, 0f, -1, -1, Game.redOf(color) * brightness, Game.greenOf(color) * brightness, Game.blueOf(color) * brightness, 1f);
    }

    // Base tint for palette entries that are drawn as plain colour; -1 keeps the palette entry.
    static int colorOf(int id) {
        return switch (id) {
            case 3 -> 11182744;
            case 7, 34 -> 8015408;
            case 28 -> 8020036;
            case 29 -> 7226928;
            case 30, 46 -> 13147210;
            case 31 -> 11447464;
            case 32 -> 7235682;
            case 33 -> 14734000;
            case 35 -> 4867136;
            case 51 -> 10130572;
            case 52 -> 6045228;
            case 54 -> 13157564;
            default -> -1;
        };
    }

    /**
     * Every box is drawn through here. It folds a mapped palette into the tint, then either takes
     * the axis-aligned fast path or builds the full position and orientation.
     */
    private void drawPartCore(float x, float y, float z, float sx, float sy, float sz, float rx, float ry, float rz, int palette, int palette2, float tr, float tg, float tb, float ta) {
        // When colorOf gives a base colour, the tint is multiplied by it and the palette becomes
        // -1. palette2 is also cleared if it is mapped itself or is the same id. Example: the
        // SNIPER scope passes 30 and 55; 30 maps, but 55 has no entry and differs, so the voxel
        // gets palette -1 and palette2 55.
        final int mapped = colorOf(palette);
        if (mapped >= 0) {
            tr *= Game.redOf(mapped); tg *= Game.greenOf(mapped); tb *= Game.blueOf(mapped);
            if (colorOf(palette2) >= 0 || palette2 == palette) palette2 = -1;
            palette = -1;
        }
        final boolean rotated = rx != 0f || ry != 0f || rz != 0f;
        if (!tilted && !hasSwing && !rotated) {
            // Axis-aligned part: no rotation needed, only scale and translate.
            drawer.putVoxel(origin.x + x * scale, origin.y + y * scale, origin.z + z * scale, sx * scale, sy * scale, sz * scale, 0f, 0f, 0f, tr, tg, tb, ta, palette, palette, palette, palette2);
        } else {
            // The centre goes through transformPoint. The orientation is item rotation times swing
            // times the part's own Y/X/Z angles, so the part's angles act first, then the swing,
            // then the item rotation, matching how the centre was moved.
            transformPoint(x, y, z, partPos);
            tmpRotation.set(rotation);
            if (hasSwing) tmpRotation.mul(swingRotation);
            if (rotated) tmpRotation.rotateY(-rx).rotateX(ry).rotateZ(rz);
            // The combined rotation is handed to RobotRenderer.toEulerAngles, and the three values
            // it writes become the voxel's rotation arguments.
            RobotRenderer.toEulerAngles(tmpRotation, lightColor);
            drawer.putVoxel(partPos.x, partPos.y, partPos.z, sx * scale, sy * scale, sz * scale, lightColor[0], lightColor[1], lightColor[2], tr, tg, tb, ta, palette, palette, palette, palette2);
        }
    }

    /**
     * Draws a thickness-by-thickness box whose long local Z axis runs from point 1 to point 2,
     * centred on the midpoint. Example: (0,0,0) to (0,1,0) gives length 1, yaw 0 and ry = -asin(1)
     * = -pi/2; rotateX(-pi/2) turns local +Z into +Y.
     */
    private void drawSegment(float x1, float y1, float z1, float x2, float y2, float z2, float thickness, int palette, float tr, float tg, float tb, float ta) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        final float dz = z2 - z1;
        final float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero length would divide by zero in dy / length, so such segments are skipped.
        if (length < 1e-4f) return;
        // The clamp keeps float rounding from pushing the ratio just past ±1, where asin returns
        // NaN.
        drawPartCore((x1 + x2) / 2f, (y1 + y2) / 2f, (z1 + z2) / 2f, thickness, thickness, length,
                (float) atan2(-dx, dz), (float) -asin(clamp(dy / length, -1f, 1f)), 0f, palette, palette, tr, tg, tb, ta);
    }

    /**
     * Material helpers: each fixes a palette id and a tint and passes 0 as the last tint value, so
     * parts of the same material look alike across all weapons.
     */
    private void drawSharpTip(float x, float y, float z, float sx, float sy, float sz) {
        drawPartTinted(x, y, z, sx, sy, sz, 34, 1.15f, 1.1f, 1.05f, 0);
    }

    private void drawSharpTipDark(float x, float y, float z, float sx, float sy, float sz) {
        drawPartTinted(x, y, z, sx, sy, sz, 34, 0.8f, 0.75f, 0.72f, 0);
    }

    private void drawGuardPlate(float x, float y, float z, float sx, float sy, float sz) {
        drawPartTinted(x, y, z, sx, sy, sz, 31, 0.8f, 0.8f, 0.82f, 0);
    }

    private void drawGuardBright(float x, float y, float z, float sx, float sy, float sz) {
        drawPartTinted(x, y, z, sx, sy, sz, 31, 1.1f, 1.1f, 1.12f, 0);
    }

    private void drawHilt(float x, float y, float z, float sx, float sy, float sz) {
        drawPartTinted(x, y, z, sx, sy, sz, 32, 0.9f, 0.9f, 0.9f, 0);
    }

    private void drawPommel(float x, float y, float z, float sx, float sy, float sz) {
        drawPartTinted(x, y, z, sx, sy, sz, 30, 1f, 1f, 1f, 0);
    }

    private void drawCap(float x, float y, float z, float sx, float sy, float sz) {
        drawPartTinted(x, y, z, sx, sy, sz, 29, 1f, 1f, 1f, 0);
    }

    /**
     * Draws a grip assembly around (x,y,z), with one strip in the given colour at 0.8 brightness.
     * All parts are offsets from the anchor, so the same grip can be placed twice (GREATAXE at z
     * 0.02 and -0.34) or at a muzzle offset in renderWeapon.
     */
    private void drawHandle(float x, float y, float z, int color) {
        drawPartTinted(x, y - 0.035f, z, 0.11f, 0.12f, 0.13f, 52, 1f, 1f, 1f, 0f);
        for (int i = 0; i < 3; i++)
            drawPartTinted(x + 0.005f, y - 0.005f - i * 0.04f, z - 0.07f, 0.1f, 0.034f, 0.03f, 52, 1.15f, 1.15f, 1.15f, 0f);
        drawPartTinted(x + 0.057f, y - 0.03f, z - 0.02f, 0.012f, 0.1f, 0.09f, 51, 1.1f, 1.1f, 1.1f, 0f);
        drawPartTinted(x - 0.05f, y - 0.005f, z - 0.04f, 0.035f, 0.055f, 0.11f, 52, 1.2f, 1.2f, 1.2f, 0f);
        drawPartTinted(x + 0.03f, y - 0.11f, z + 0.18f, 0.11f, 0.11f, 0.3f, 52, 1f, 1f, 1f, 0f);
        drawPartTinted(x + 0.03f, y - 0.1f, z + 0.24f, 0.135f, 0.13f, 0.2f, 29, 1.15f, 1f, 0.9f, 0f);
        drawPartTinted(x + 0.03f, y - 0.03f, z + 0.24f, 0.1f, 0.012f, 0.16f, 51, 1f, 1f, 1f, 0f);
        for (int i = -1; i <= 1; i += 2)
            drawPartTinted(x + 0.03f + i * 0.035f, y - 0.022f, z + 0.24f, 0.014f, 0.006f, 0.014f, 30, 1.2f, 1.1f, 1f, 0f);
        for (int i = 0; i < 3; i++)
            drawPartTinted(x + 0.098f, y - 0.1f, z + 0.17f + i * 0.06f, 0.006f, 0.1f, 0.014f, 52, 0.8f, 0.8f, 0.8f, 0f);
        drawColoredPart(x + 0.03f, y - 0.07f, z + 0.13f, 0.14f, 0.012f, 0.02f, color, 0.8f);
    }

    /**
     * Places ten segments in a ring around the vertical axis at height y, each turned by its own
     * angle. Each segment is the arc between neighbours times 1.08, so neighbours overlap
     * slightly: radius 0.13 gives 2π·0.13/10·1.08 ≈ 0.088. Every even segment also gets an accent
     * 0.2 rad further round and 0.03 further out.
     */
    private void drawRunes(float x, float y, float z, float radius, float phase, float glow) {
        final int count = 10;
        final float sz = (float) (2 * PI * radius / count) * 1.08f;
        for (int i = 0; i < count; i++) {
            final float angle = phase + (float) i * (float) (2 * PI / count);
            drawPartOffset(x + (float) cos(angle) * radius, y, z + (float) sin(angle) * radius,
                    0.036f, 0.03f, sz, angle, 0f, 0f, 30, 1.1f * glow, 1.05f * glow, 0.85f * glow, 0.15f);
            if (i % 2 == 0)
                drawPartOffset(x + (float) cos(angle + 0.2f) * (radius + 0.03f), y,
                        z + (float) sin(angle + 0.2f) * (radius + 0.03f),
                        0.045f, 0.018f, 0.05f, angle + 0.6f, 0f, 0f, 31, 1.1f, 1.1f, 1.12f, 0f);
        }
    }

    /**
     * First-person draw. It starts from getPose offsets plus the camera pitch and roll, adds
     * recoil, applies the per-weapon keyframe or timer motion, draws the grip and model, and
     * returns the world point at (0, hold height, model length) in local space. TWINAXES draws
     * both axes itself and returns a fixed point instead.
     */
    Vector3f renderWeapon(Weapon weapon, float x, float y, float z, float pitch, float roll, AnimState anim) {
        float[] offsets = getPose(weapon);
        // Offsets 0-2 move the grip, offset 3 is the yaw, and 4 and 5 add to pitch and roll. With
        // DEFAULT_POSE the grip moves to x+0.03, y-0.04, z-0.02, with yaw -0.25 and pitch +0.04.
        float px0 = x + 0.01f + offsets[0];
        float py0 = y - 0.07f + offsets[1];
        float pz0 = z + 0.02f + offsets[2];
        float rx = pitch + offsets[4];
        float ry = offsets[3];
        float rz = roll + offsets[5];
        // Recoil follows arc = sin(π·progress), which peaks at progress 0.5. A RIFLE at that point
        // adds 0.30 roll and 0.1 pitch and lowers the grip by 0.03.
        if (anim.progress > 0f && anim.progress < 1f) {
            float arc = (float) sin(PI * anim.progress);
            rz += getKickback(weapon) * arc; rx += 0.1f * arc; py0 -= 0.03f * arc;
        }
        switch (weapon) {
            case MJOLNIR -> {
                // The position is replaced outright, so the pose offsets and the recoil drop in
                // py0 are ignored for this weapon; the recoil added to rx and rz still applies.
                px0 = x + 0.04f; py0 = y - 0.20f; pz0 = z + 0.08f;
                // Power tilts the hammer: pitch changes by -0.20 at power 0 and by +0.35 at power
                // 1.
                rx -= 0.20f - 0.55f * anim.power; ry += 0.8f; rz -= 0.2f;
                px0 += 0.05f * anim.power;
                // Three phases on windup: raise over 0-0.10, slam over 0.10-0.18, then settle
                // fades both back out from 0.35 to 0.60. Example: at windup 0.05 the slam term is
                // clamped to 0, so only the raise moves the hammer.
                if (anim.windup < 0.6f) {
                    float raise = Easing.smooth(min(1f, anim.windup / 0.10f));
                    float slam = Easing.smooth(clamp((anim.windup - 0.10f) / 0.08f, 0f, 1f));
                    float settle = clamp((anim.windup - 0.35f) / 0.25f, 0f, 1f);
                    // Raise is full by 0.10, which is when the slam begins, so during the slam the
                    // gate equals 1 - settle and the forward push fades with the settle.
                    float gate = raise * (1f - settle);
                    rx += (0.9f * raise - 2.2f * slam) * (1f - settle);
                    py0 += (0.12f * raise - 0.2f * slam) * (1f - settle);
                    pz0 += (-0.1f * slam) * gate;
                }
            }
            case FROST -> {
                // The same three-phase scheme on pullback: crouch over 0-0.08, thrust over
                // 0.08-0.18, and settle from 0.3 to 0.5.
                if (anim.pullback < 0.5f) {
                    float crouch = Easing.smooth(min(1f, anim.pullback / 0.08f));
                    float thrust = Easing.smooth(clamp((anim.pullback - 0.08f) / 0.10f, 0f, 1f));
                    float settle = clamp((anim.pullback - 0.3f) / 0.2f, 0f, 1f);
                    rx += (1.0f * crouch - 2.0f * thrust) * (1f - settle);
                    ry += 0.35f * thrust * (1f - settle);
                    px0 -= 0.12f * thrust * (1f - settle);
                }
            }
            case GREATAXE -> {
                float[] pose = new float[6];
                // The keyframe pose replaces both position and rotation. It is relative to the raw
                // x,y,z, so the pose offsets and the recoil on pitch and roll are dropped here;
                // yaw keeps offsets[3].
                selectPose(GREATAXE_KEYS_A, GREATAXE_KEYS_B, GREATAXE_BASE, GREATAXE_LIFT, anim, pose);
                px0 = x + pose[0]; py0 = y + pose[1]; pz0 = z + pose[2];
                rx = pose[3] + pitch; ry = -pose[4] + offsets[3]; rz = pose[5] + roll;
                // While burst is active the grip jitters by up to ±0.003·burst on x and y, from
                // the shared random source.
                if (anim.burst > 0f) {
                    px0 += (context.random.nextFloat() - 0.5f) * 0.006f * anim.burst;
                    py0 += (context.random.nextFloat() - 0.5f) * 0.006f * anim.burst;
                }
            }
            case TWINAXES -> {
                float[] pose = new float[6];
                // keys is null for any step other than 2 or 4. In that case, or once windup passes
                // the last key time, the first axe holds TWIN_BASE without its time column.
                float[][] keys = anim.comboStep == 2 ? TWIN_KEYS_A : anim.comboStep == 4 ? TWIN_KEYS_B : null;
                if (keys != null && anim.windup < keys[keys.length - 1][0])
                    interpolateKeys(keys, anim.windup, pose);
                else System.arraycopy(TWIN_BASE, 1, pose, 0, 6);
                px0 = x + pose[0]; py0 = y + pose[1]; pz0 = z + pose[2];
                rotation.identity().rotateY(pose[4] + offsets[3]).rotateX(pose[3] + pitch).rotateZ(pose[5] + roll);
                // partPos and rotation are passed back into begin, which copies them before
                // partPos is reused for part centres.
                begin(context.blockBatch, partPos.set(px0, py0, pz0), rotation, 0.7f);
                drawHandle(0f, -0.04f, 0.02f, Weapon.TWINAXES.color);
                if (anim.flareLeft) drawChargeOrb(anim, anim.tilt);
                // Trail slot 0 follows local point (0, 0.31, -0.17), the same point
                // applyTwoHandGrip reports for TWINAXES.
                updateTrail(0f, 0.31f, -0.17f, anim.windup, anim.comboStep == 2 || anim.comboStep == 4, 0);
                if (anim.comboStep == 3 && anim.windup < TWIN_KEYS_A[TWIN_KEYS_A.length - 1][0])
                    interpolateKeys(TWIN_KEYS_A, anim.windup, pose);
                else System.arraycopy(TWIN_BASE, 1, pose, 0, 6);
                // Second axe is mirrored across X.
                rotation.identity().rotateY(-pose[4] - offsets[3]).rotateX(pose[3] + pitch).rotateZ(-pose[5] - roll);
                // The second axe is mirrored about x - 0.29. With the base pose x offset of 0.03,
                // the first axe sits at x+0.03 and the second at x-0.61.
                begin(context.blockBatch, partPos.set(x - 0.58f - pose[0], y + pose[1], z + pose[2]), rotation, 0.7f);
                drawHandle(0f, -0.04f, 0.02f, Weapon.TWINAXES.color);
                if (anim.flareRight) drawChargeOrb(anim, anim.tiltAlt);
                // Slot 1 keeps the second axe's trail apart from the first, and is only active on
                // combo step 3.
                updateTrail(0f, 0.31f, -0.17f, anim.windup, anim.comboStep == 3, 1);
                // Returns the shared tmpVec at a fixed camera-relative offset, without
                // transformPoint; the next call overwrites it.
                return tmpVec.set(x, y, z - 0.4f);
            }
            default -> {}
        }
        // Yaw is negated before rotateY. For GREATAXE, ry is -pose[4] + offsets[3], so the applied
        // yaw works out to pose[4] - offsets[3].
        rotation.identity().rotateY(-ry).rotateX(rx).rotateZ(rz);
        begin(context.blockBatch, partPos.set(px0, py0, pz0), rotation, 0.7f);
        if (weapon == Weapon.GREATAXE) {
            drawHandle(0f, -0.04f, 0.02f, weapon.color); drawHandle(-0.02f, -0.04f, -0.34f, weapon.color);
        } else drawHandle(0f, -0.04f, 0.02f, weapon.color);
        // Between progress 0.3 and 0.85, a grip piece rises into place at the muzzle offset and
        // drops away again. eject = sin(π(p-0.3)/0.55) reaches 1 at p 0.575, where the piece meets
        // muzzle.y + 0.02. Weapons without a muzzle offset skip this.
        if (anim.progress > 0.3f && anim.progress < 0.85f && weapon != Weapon.GREATAXE) {
            float eject = (float) sin(PI * (anim.progress - 0.3f) / 0.55f);
            Vector3f muzzle = getMuzzleOffset(weapon, tmpVec2);
            if (muzzle != null) drawHandle(muzzle.x - 0.02f, muzzle.y + 0.02f - 0.15f * (1f - eject), muzzle.z + 0.06f, weapon.color);
        }
        // The local Z returned by the model, used below as the depth of the returned point.
        float recoil = drawItemModel(weapon, anim);
        // Follows the same local point (0, -0.5, -1.35) that applyTwoHandGrip reports for
        // GREATAXE.
        if (weapon == Weapon.GREATAXE) updateTrail(0f, -0.5f, -1.35f, anim.windup, true, 0);
        return transformPoint(0f, getHoldHeight(weapon), recoil, tmpVec);
    }

    /**
     * Returned by renderWeapon, so callers must copy it before the next render call; tmpVec2 is
     * scratch space for the muzzle offset and the trail points.
     */
    private final Vector3f tmpVec = new Vector3f();
    private final Vector3f tmpVec2 = new Vector3f();

    /**
     * Returns the shared static arrays, so callers must only read them; renderWeapon does.
     */
    static float[] getPose(Weapon weapon) {
        return switch (weapon) {
            case MJOLNIR -> NONE_POSE;
            case FROST -> FROST_POSE;
            case GREATAXE -> GREATAXE_POSE;
            case TWINAXES -> TWINAXES_POSE;
            default -> DEFAULT_POSE;
        };
    }

    /**
     * Layout: x, y and z offset, yaw, added pitch, added roll.
     */
    private static final float[] NONE_POSE = {0f, 0f, 0f, 0f, 0f, 0f};
    private static final float[] DEFAULT_POSE = {0.02f, 0.03f, -0.04f, -0.25f, 0.04f, 0f};
    private static final float[] FROST_POSE = {0f, 0f, 0f, -0.55f, 0f, 0f};
    private static final float[] GREATAXE_POSE = {0f, 0f, 0f, -0.45f, 0f, 0f};
    private static final float[] TWINAXES_POSE = {0f, 0f, 0f, 0.4f, 0f, 0f};
    /**
     * Key rows are [time on the windup scale, x, y, z, added pitch, yaw (negated in renderWeapon
     * for GREATAXE), added roll]. Times must rise within each table for interpolateKeys.
     */
    private static final float[] GREATAXE_BASE = {0f, 0.08f, -0.2f, 0.12f, 0.55f, -0.25f, -0.2f};
    private static final float[] GREATAXE_LIFT = {0f, 0.14f, 0f, 0.22f, 1.6f, -0.1f, -0.3f};
    /**
     * Swing A starts from the lifted pose at time 0 and returns to the base pose by 0.85, so the
     * idle blend in selectPose lines up with both ends.
     */
    private static final float[][] GREATAXE_KEYS_A = {
            GREATAXE_LIFT,
            {0.08f, 0.16f, 0.06f, 0.26f, 1.85f, -0.05f, -0.35f},
            {0.18f, -0.10f, -0.03f, -0.1f, -0.12f, -0.1f, -0.1f},
            {0.50f, -0.10f, -0.06f, -0.1f, -0.17f, -0.1f, -0.1f},
            copyWithFirst(0.85f, GREATAXE_BASE)
    };
    /**
     * Swing B starts from the base pose and returns to it by 0.72.
     */
    private static final float[][] GREATAXE_KEYS_B = {
            GREATAXE_BASE,
            {0.10f, 0.30f, -0.02f, 0.1f, 0.3f, -1.25f, -1.45f},
            {0.20f, -0.36f, -0.12f, -0.12f, 0.15f, 1.1f, -1.45f},
            {0.42f, -0.38f, -0.14f, -0.1f, 0.15f, 1.15f, -1.45f},
            copyWithFirst(0.72f, GREATAXE_BASE)
    };
    private static final float[] TWIN_BASE = {0f, 0.03f, -0.10f, 0.05f, 0.35f, 0f, 0f};
    /**
     * Twin swing A ends back at the base pose at 0.50; swing B ends at 0.45.
     */
    private static final float[][] TWIN_KEYS_A = {
            TWIN_BASE,
            {0.07f, 0.12f, 0.08f, 0.1f, 0.95f, -0.3f, 0.5f},
            {0.16f, -0.24f, -0.20f, -0.12f, -1.15f, 0.3f, 0.4f},
            {0.30f, -0.24f, -0.20f, -0.10f, -1.15f, 0.3f, 0.4f},
            copyWithFirst(0.50f, TWIN_BASE)
    };
    private static final float[][] TWIN_KEYS_B = {
            TWIN_BASE,
            {0.10f, 0.10f, 0.12f, 0.2f, 1.5f, 0f, 0.3f},
            {0.20f, 0.0f, -0.05f, -0.3f, -0.9f, 0f, 0f},
            copyWithFirst(0.45f, TWIN_BASE)
    };

    /**
     * Clones the row before changing the time, so the shared base row keeps its time of 0 where it
     * opens another table.
     */
    private static float[] copyWithFirst(float first, float[] values) {
        float[] copy = values.clone();
        copy[0] = first;
        return copy;
    }

    /**
     * Finds the first key whose time is above t and blends from the key before it, using
     * smoothstep w²(3-2w). Example with GREATAXE_KEYS_A at t 0.13: the keys at 0.08 and 0.18 give
     * w = 0.5, which smoothstep leaves at 0.5, so x = 0.16 + (-0.10 - 0.16)·0.5 = 0.03.
     */
    private static void interpolateKeys(float[][] keys, float t, float[] out) {
        int index = 1;
        while (index < keys.length && t >= keys[index][0]) index++;
        // Past the last key, the final row is copied as is.
        if (index >= keys.length) {
            System.arraycopy(keys[keys.length - 1], 1, out, 0, 6);
            return;
        }
        float[] from = keys[index - 1], to = keys[index];
        // The clamp also covers t below the first key's time, which yields the first row.
        float w = clamp((t - from[0]) / (to[0] - from[0]), 0f, 1f);
        w = w * w * (3f - 2f * w);
        for (int i = 0; i < 6; i++) out[i] = from[i + 1] + (to[i + 1] - from[i + 1]) * w;
    }

    /**
     * Uses table A when comboStep is 1 and table B otherwise. Once windup passes that table's last
     * key, it blends from baseA to baseB by burst instead. For GREATAXE, burst 0.5 gives y = 0.08
     * + (0.14 - 0.08)·0.5 = 0.11.
     */
    private static void selectPose(float[][] keysA, float[][] keysB, float[] baseA, float[] baseB, AnimState anim, float[] out) {
        float[][] keys = anim.comboStep == 1 ? keysA : keysB;
        if (anim.windup < keys[keys.length - 1][0])
            interpolateKeys(keys, anim.windup, out);
        else {
            float j = anim.burst;
            for (int i = 0; i < 6; i++)
                out[i] = baseA[i + 1] + (baseB[i + 1] - baseA[i + 1]) * j;
        }
    }

    /**
     * Each slot holds 8 world points as x,y,z triples with the newest first; trailCount holds how
     * many of them are valid, at most 8.
     */
    private final float[][] trailHistory = new float[2][24];
    private final int[] trailCount = new int[2];

    /**
     * Adds one point per call while a swing is active and strength (the windup) lies in [0.04,
     * 0.34]. Outside that window the count drops to zero, so the next swing starts a fresh trail
     * and does not connect to the old one.
     */
    private void updateTrail(float x, float y, float z, float strength, boolean active, int index) {
        final float[] history = trailHistory[index];
        if (!active || strength > 0.34f || strength < 0.04f) {
            trailCount[index] = 0;
            return;
        }
        transformPoint(x, y, z, tmpVec2);
        // Shifts every triple back by one slot, dropping the oldest. System.arraycopy handles the
        // overlapping copy correctly.
        System.arraycopy(history, 0, history, 3, history.length - 3);
        history[0] = tmpVec2.x; history[1] = tmpVec2.y; history[2] = tmpVec2.z;
        trailCount[index] = Math.min(8, trailCount[index] + 1);
        // Draws count - 1 segments, from newest to oldest, each thinner and dimmer. Segment 0 has
        // fade 1 and width 0.05; segment 6 has fade 0.25 and width 0.0125. The points are already
        // in world space, so the segments go straight to context.blockBatch.
        for (int i = 0; i + 1 < trailCount[index]; i++) {
            final float fade = 1f - i / 8f;
            context.blockBatch.addSegmentDefault(history[i * 3], history[i * 3 + 1], history[i * 3 + 2],
                    history[i * 3 + 3], history[i * 3 + 4], history[i * 3 + 5], 0.05f * fade,
                    1.2f * fade + 0.3f, 1.05f * fade + 0.25f, 0.8f * fade + 0.25f, 1f);
        }
    }

    /**
     * Third-person draw at the rig's weapon bone, at scale 1.1. Nothing is drawn when a target
     * lies within 0.5 of the bone; the test compares squared distances against 0.25.
     */
    void renderAttackFx(Pose pose, Weapon weapon, AnimState anim, Vector3f target) {
        Vector3f weaponPos = pose.rigPose.worldPositions[PlayerRig.BONE_WEAPON];
        if (target != null && weaponPos.distanceSquared(target) < 0.5f * 0.5f) return;
        switch (weapon) {
            case FORCE, HORN, STONE, CHAIN, SEED -> {
                begin(context.blockBatch, weaponPos, pose.rigPose.worldRotations[PlayerRig.BONE_WEAPON], 1.1f);
                drawWeaponShape(weapon, anim);
            }
            case TWINAXES -> {
                begin(context.blockBatch, weaponPos, pose.rigPose.worldRotations[PlayerRig.BONE_WEAPON], 1.1f);
                // Passing 9 as the orb time puts drawChargeOrb past its 0.2 grow-in, so the orb is
                // always full size here.
                if (anim.flareLeft) drawChargeOrb(anim, 9f);
                // The second orb appears at the left hand only while secondaryAmount is above 0.5,
                // using the pose's secondaryRotation instead of a bone rotation.
                if (pose.secondaryAmount > 0.5f) {
                    begin(context.blockBatch, pose.rigPose.worldPositions[PlayerRig.BONE_HAND_L], pose.secondaryRotation, 1.1f);
                    if (anim.flareRight) drawChargeOrb(anim, 9f);
                }
            }
            default -> {
                begin(context.blockBatch, weaponPos, pose.rigPose.worldRotations[PlayerRig.BONE_WEAPON], 1.1f);
                drawItemModel(weapon, anim);
            }
        }
    }

    /**
     * Resets the shared state object, so any values a caller stored in state are lost. The time
     * then comes from the context, and the final scale is the caller's scale times 1.1.
     */
    void renderItem(Weapon weapon, Vector3f position, Quaternionf quaternion, float scale) {
        AnimState anim = state.reset();
        anim.time = context.time;
        anim.sparking = false;
        renderItemWithState(weapon, position, quaternion, SCALE_LARGE * scale, anim);
    }

    /**
     * Draws with a caller-supplied transform and state. TWINAXES shows only its orb here, and the
     * five simple weapons use drawWeaponShape.
     */
    void renderItemWithState(Weapon weapon, Vector3f position, Quaternionf quaternion, float scale, AnimState anim) {
        begin(context.blockBatch, position, quaternion, scale);
        switch (weapon) {
            case TWINAXES -> drawChargeOrb(anim, 9f);
            case FORCE, HORN, STONE, CHAIN, SEED -> drawWeaponShape(weapon, anim);
            default -> drawItemModel(weapon, anim);
        }
    }

    /**
     * For two-handed weapons, writes into out the world position of the second grip and returns
     * true; otherwise returns false and leaves out unchanged. It calls begin, so it replaces the
     * current item frame and must not run between another item's begin and its draws.
     */
    boolean applyTwoHandGrip(Pose pose, Weapon weapon, Vector3f out) {
        if (weapon != Weapon.GREATAXE && weapon != Weapon.TWINAXES) return false;
        begin(context.blockBatch, pose.rigPose.worldPositions[PlayerRig.BONE_WEAPON], pose.rigPose.worldRotations[PlayerRig.BONE_WEAPON], SCALE_LARGE);
        if (weapon == Weapon.GREATAXE) { transformPoint(0f, -0.5f, -1.35f, out); }
        else { transformPoint(0f, 0.31f, -0.17f, out); }
        return true;
    }

    /**
     * Local offsets used for the recoil grip piece in renderWeapon; null means the weapon has no
     * such effect.
     */
    Vector3f getMuzzleOffset(Weapon weapon, Vector3f out) {
        return switch (weapon) {
            case RIFLE -> out.set(0f, 0.17f, -0.12f);
            case SHOTGUN -> out.set(0f, 0f, -0.30f);
            case ROCKET -> out.set(0f, 0.16f, 0.50f);
            case SNIPER -> out.set(0.08f, 0.09f, 0.06f);
            case RUNEMINE -> out.set(0.10f, 0.16f, 0.02f);
            case DRAUPNIR -> out.set(0f, 0.2f, -0.4f);
            case BIFROST -> out.set(0f, 0.06f, -0.2f);
            default -> null;
        };
    }

    /**
     * Peak extra roll applied at the top of the recoil arc in renderWeapon.
     */
    static float getKickback(Weapon weapon) {
        return switch (weapon) {
            case RIFLE -> 0.30f;
            case SHOTGUN -> 0.30f;
            case ROCKET -> 0.40f;
            case SNIPER -> 0.35f;
            case RUNEMINE -> 0.45f;
            case DRAUPNIR, BIFROST -> 0.15f;
            default -> 0f;
        };
    }

    /**
     * Maps an overall progress into 0..1 over a weapon-specific window and gives -1 outside it.
     * Example: SHOTGUN, not aiming, progress 0.3 gives (0.3 - 0.12)/0.45 = 0.4. RIFLE always gives
     * -1 unless aiming.
     */
    static float getReloadProgress(Weapon weapon, float progress, boolean aiming) {
        return switch (weapon) {
            case RIFLE -> aiming ? normalizeRange(progress, 0.05f, 0.6f) : -1;
            case SHOTGUN -> aiming ? normalizeRange(progress, 0.15f, 1.0f) : normalizeRange(progress, 0.12f, 0.45f);
            case ROCKET -> normalizeRange(progress, 0.12f, 0.6f);
            case SNIPER -> normalizeRange(progress, 0.3f, 0.75f);
            case RUNEMINE -> normalizeRange(progress, 0.08f, 0.42f);
            case DRAUPNIR -> normalizeRange(progress, 0.02f, 0.16f);
            case BIFROST -> normalizeRange(progress, 0.04f, 0.26f);
            case FROST -> normalizeRange(progress, 0.05f, 0.26f);
            default -> -1;
        };
    }

    /**
     * Both ends are included: start gives 0 and start + length gives 1.
     */
    private static float normalizeRange(float value, float start, float length) {
        if (value < start || value > start + length) return -1;
        return (value - start) / length;
    }

    /**
     * Local Y of the point that renderWeapon returns.
     */
    private static float getHoldHeight(Weapon weapon) {
        return switch (weapon) {
            case MJOLNIR -> 0.37f;
            case FROST -> 0.18f;
            case GREATAXE -> -0.45f;
            case RIFLE -> 0.095f;
            case SHOTGUN -> 0.08f;
            case ROCKET, RUNEMINE -> 0.16f;
            case SNIPER, BIFROST -> 0.05f;
            case DRAUPNIR -> 0.20f;
            case SURTR -> 0.09f;
            default -> 0.03f;
        };
    }

    /**
     * Draws the full model in the current begin frame and returns a local Z that renderWeapon uses
     * as the depth of its returned point. Weapons without their own case use drawWeaponShape and
     * return -0.40.
     */
    float drawItemModel(Weapon weapon, AnimState anim) {
        final int color = weapon.color;
        final float red = Game.redOf(color), green = Game.greenOf(color), blue = Game.blueOf(color);
        final float length;
        switch (weapon) {
            case MJOLNIR -> {
                // While charging with reach above 0.12, nothing is drawn and -0.10 is returned.
                if (anim.charging && anim.reach > 0.12f) return -0.10f;
                // Enlarges the head as reach falls below 0.12, reaching 1.25 at reach 0; reach
                // 0.06 gives 1.125.
                float fit = anim.reach < 0.12f ? 1f + 0.25f * (1f - anim.reach / 0.12f) : 1f;
                drawPartTinted(0, 0.12f, 0, 0.055f, 0.38f, 0.055f, 29, 1f, 1f, 1f, 0f);
                for (int i = 0; i < 4; i++) drawPommel(0, -0.03f + i * 0.08f, 0, 0.058f, 0.012f, 0.058f);
                drawGuardPlate(0, -0.09f, 0, 0.078f, 0.05f, 0.078f);
                drawPartOffset(0, -0.15f, 0.02f, 0.016f, 0.08f, 0.04f, 0f, 0.3f, 0f, 29, 1f, 1f, 1f, 0f);
                float headY = 0.37f;
                drawPartTinted(0, headY, 0, 0.17f * fit, 0.15f * fit, 0.30f * fit, 31, 1.02f, 1.02f, 1.05f, 0f);
                for (int i = -1; i <= 1; i += 2)
                    drawPartTinted(0, headY, i * 0.155f * fit, 0.19f * fit, 0.17f * fit, 0.03f, 31, 0.8f, 0.8f, 0.84f, 0f);
                drawPommel(0, headY, 0, 0.178f * fit, 0.158f * fit, 0.05f);
                drawGuardPlate(0, headY - 0.09f, 0, 0.09f, 0.04f, 0.10f);
                for (int i = -1; i <= 1; i += 2)
                    drawPartTinted(0, headY, i * 0.178f * fit, 0.14f * fit, 0.12f * fit, 0.02f, 31, 1.15f, 1.15f, 1.18f, 0f);
                drawPommel(0, -0.16f, 0, 0.066f, 0.030f, 0.066f);
                // Base 0.55, plus 0.45 times power, plus a ±0.12 pulse, plus up to 0.6 while reach
                // is below 0.30. Example: power 1, reach 0.15 and a pulse at 0 give 0.55 + 0.45 +
                // 0.3 = 1.3.
                float glowAmt = 0.55f + 0.45f * anim.power + 0.12f * (float) sin(anim.time * 6f) + (anim.reach < 0.30f ? (0.6f * (1f - anim.reach / 0.30f)) : 0f);
                for (int i = -1; i <= 1; i += 2) {
                    drawColoredPart(i * 0.089f * fit, headY, 0.075f, 0.004f, 0.10f, 0.018f, color, glowAmt);
                    drawColoredPart(i * 0.089f * fit, headY, -0.075f, 0.004f, 0.10f, 0.018f, color, glowAmt);
                    drawColoredPart(i * 0.089f * fit, headY + 0.035f, 0, 0.004f, 0.018f, 0.13f, color, glowAmt);
                }
                if (anim.power > 0.20f && anim.sparking)
                    for (int i = 0; i < 3; i++) {
                        // Spark positions come from an integer seed that changes 30 times per unit
                        // of time, so the sparks hold still between steps. Bits 0-9 pick the angle
                        // and bits 10-19 pick the height; low bits of 512 give an angle of about
                        // 3.145.
                        int seed = ((int) (anim.time * 30f) * 31) + i * 977;
                        float angle = ((seed & 0x3FF) / 1023f) * 6.283f;
                        drawColoredPart((float) cos(angle) * 0.14f, headY + (((seed >> 10 & 0x3FF) / 1023f) - 0.5f) * 0.2f, (float) sin(angle) * 0.2f, 0.018f, 0.018f, 0.018f, 0xFFFFFF, 1f);
                    }
                length = -0.15f;
            }
            case FROST -> {
                drawPartTinted(0, 0.02f, -0.22f, 0.052f, 0.052f, 0.88f, 34, 0.75f, 0.7f, 0.7f, 0);
                for (float value : new float[]{0.02f, -0.12f}) {
                    drawPartTinted(0, 0.02f, value, 0.058f, 0.058f, 0.07f, 29, 0.7f, 0.85f, 1.2f, 0);
                }
                drawGuardPlate(0, 0.02f, 0.24f, 0.07f, 0.07f, 0.06f);
                drawPommel(0, 0.02f, -0.50f, 0.062f, 0.062f, 0.025f);
                drawGuardPlate(0, 0.05f, -0.62f, 0.075f, 0.12f, 0.11f);
                drawPartOffset(0, 0.16f, -0.69f, 0.034f, 0.26f, 0.22f, 0f, -0.15f, 0f, -1, 0.72f, 0.93f, 1.18f, 0.35f);
                drawPartOffset(0, 0.30f, -0.75f, 0.030f, 0.09f, 0.22f, 0f, 0.3f, 0f, -1, 0.8f, 0.96f, 1.2f, 0.35f);
                drawPartOffset(0, -0.07f, -0.6f, 0.026f, 0.12f, 0.05f, 0f, 0.3f, 0f, 31, 0.9f, 0.95f, 1.05f, 0f);
                // shine is 1 when no action runs. The three pairs light one after another, each
                // over a third of the progress: pair i ramps as shine·3 - i goes from 0 to 1.
                float shine = anim.progress >= 0f ? anim.progress : 1f;
                drawColoredPart(0, 0.19f, -0.80f, 0.024f, 0.34f, 0.024f, 15268863, 0.8f + 0.2f * (float) sin(anim.time * 5f));
                for (int i = 0; i < 3; i++) {
                    float clamped = clamp(shine * 3f - i, 0f, 1f);
                    for (int j = -1; j <= 1; j += 2) {
                        drawColoredPart(j * 0.019f, 0.08f + i * 0.08f, -0.69f, 0.004f, 0.05f, 0.05f, color, 0.25f + 0.75f * clamped);
                    }
                }
                length = -0.8f;
            }
            case GREATAXE -> {
                drawPartTinted(0, 0, -0.55f, 0.066f, 0.066f, 1.42f, 34, 0.82f, 0.74f, 0.7f, 0);
                drawCap(0, 0, 0.02f, 0.076f, 0.076f, 0.13f);
                drawCap(0, 0, -0.34f, 0.076f, 0.076f, 0.13f);
                drawPommel(0, 0, -0.7f, 0.076f, 0.076f, 0.03f);
                drawPommel(0, 0, -0.95f, 0.076f, 0.076f, 0.03f);
                drawGuardPlate(0, 0, 0.2f, 0.09f, 0.09f, 0.08f);
                drawPartOffset(0, 0, 0.27f, 0.05f, 0.05f, 0.06f, 0f, 0f, 0.785f, 31, 0.9f, 0.92f, 1.0f, 0f);
                // Example: burst 0 and windup 0.1 give 0.45 + 0.5·(1 - 0.25) = 0.825.
                float glowLevel = 0.45f + 0.55f * anim.burst + (anim.windup < 0.4f ? 0.5f * (1f - anim.windup / 0.4f) : 0f);
                drawGuardPlate(0, 0.02f, -1.2f, 0.12f, 0.17f, 0.20f);
                drawPommel(0, 0.02f, -1.09f, 0.13f, 0.18f, 0.025f);
                drawGuardBright(0, -0.22f, -1.22f, 0.05f, 0.34f, 0.30f);
                drawPartOffset(0, -0.42f, -1.30f, 0.046f, 0.16f, 0.36f, 0f, 0.35f, 0f, 31, 1.12f, 1.14f, 1.2f, 0f);
                drawPartOffset(0, -0.10f, -1.34f, 0.046f, 0.20f, 0.14f, 0f, -0.2f, 0f, 31, 1.12f, 1.14f, 1.2f, 0f);
                drawColoredPart(0, -0.30f, -1.41f, 0.030f, 0.52f, 0.026f, 16753226, glowLevel);
                for (int i = -1; i <= 1; i += 2) {
                    drawColoredPart(i * 0.027f, -0.18f, -1.22f, 0.004f, 0.18f, 0.02f, 16747056, glowLevel);
                    drawColoredPart(i * 0.027f, -0.20f, -1.18f, 0.004f, 0.02f, 0.14f, 16747056, glowLevel);
                    drawColoredPart(i * 0.027f, -0.36f, -1.28f, 0.004f, 0.02f, 0.16f, 16747056, glowLevel);
                }
                drawPartOffset(0, 0.2f, -1.18f, 0.04f, 0.2f, 0.06f, 0f, -0.3f, 0f, 31, 0.95f, 0.98f, 1.05f, 0f);
                drawGuardPlate(0, 0.02f, -1.35f, 0.04f, 0.05f, 0.10f);
                length = -1.35f;
            }
            case TWINAXES -> {
                drawChargeOrb(anim, 9f);
                length = -0.20f;
            }
            case RIFLE -> {
                drawSharpTip(0, 0.045f, 0.20f, 0.085f, 0.12f, 0.28f);
                drawGuardPlate(0, 0.04f, 0.35f, 0.09f, 0.13f, 0.03f);
                drawPartOffset(0, -0.05f, 0.01f, 0.06f, 0.13f, 0.075f, 0f, -0.26f, 0f, 29, 1f, 1f, 1f, 0f);
                drawHilt(0, 0.07f, -0.12f, 0.11f, 0.13f, 0.34f);
                drawPommel(0, 0.07f, 0.04f, 0.116f, 0.136f, 0.03f);
                drawHilt(0, -0.03f, -0.17f, 0.06f, 0.11f, 0.09f);
                drawColoredPart(-0.031f, -0.03f, -0.17f, 0.004f, 0.06f, 0.05f, color, 0.7f);
                for (int i = -1; i <= 1; i += 2)
                    drawColoredPart(i * 0.056f, 0.075f, -0.14f, 0.004f, 0.02f, 0.20f, color, 0.75f);
                // While aiming with an action running, the sight rises by 0.14 over progress
                // 0-0.35, is hidden from 0.35 to 0.5, and eases back down over 0.5-0.8. Before 0.5
                // it also rolls by progress·7, for example 2.1 rad at 0.3.
                float sightY = 0.16f, recoilLift = 0f;
                if (anim.aiming && anim.progress >= 0f) {
                    float p = anim.progress;
                    sightY += p < 0.35f ? 0.14f * Easing.smooth(p / 0.35f) : p < 0.5f ? 0.30f : 0.14f * (1f - Easing.smooth((p - 0.5f) / 0.30f));
                    recoilLift = p < 0.5f ? p * 7f : 0f;
                }
                // The sight parts are skipped only while aiming with progress strictly between
                // 0.35 and 0.5.
                if (!anim.aiming || !(anim.progress > 0.35f) || !(anim.progress < 0.5f)) {
                    float bright = (0.8f + 0.2f * anim.power) * anim.glow;
                    drawPartCore(0, sightY, -0.12f, 0.062f, 0.05f, 0.22f, 0, 0, recoilLift, -1, -1, Game.redOf(color) * bright, Game.greenOf(color) * bright, Game.blueOf(color) * bright, 1f);
                    drawPartOffset(0, sightY, -0.245f, 0.085f, 0.07f, 0.035f, 0, 0, recoilLift, 31, 0.8f, 0.8f, 0.82f, 0f);
                    drawPartOffset(0, sightY, 0.005f, 0.085f, 0.07f, 0.035f, 0, 0, recoilLift, 31, 0.8f, 0.8f, 0.82f, 0f);
                    drawPartOffset(0, sightY, -0.12f, 0.08f, 0.064f, 0.030f, 0, 0, recoilLift, 31, 0.8f, 0.8f, 0.82f, 0f);
                }
                drawGuardPlate(0, 0.085f, -0.47f, 0.062f, 0.062f, 0.36f);
                for (float ringZ : new float[]{-0.36f, -0.55f}) drawPommel(0, 0.085f, ringZ, 0.084f, 0.084f, 0.035f);
                drawSharpTip(0, 0f, -0.33f, 0.065f, 0.09f, 0.11f);
                drawPommel(0, 0.09f, -0.68f, 0.095f, 0.085f, 0.11f);
                drawPommel(0, 0.115f, -0.745f, 0.075f, 0.04f, 0.07f);
                drawPommel(0, 0.058f, -0.735f, 0.065f, 0.026f, 0.06f);
                for (int i = -1; i <= 1; i += 2) {
                    drawColoredPart(i * 0.049f, 0.105f, -0.67f, 0.006f, 0.018f, 0.018f, color, 1f);
                    drawPartOffset(i * 0.032f, 0.16f, -0.63f, 0.018f, 0.070f, 0.018f, 0, 0.6f, 0, 33, 1f, 1f, 1f, 0f);
                }
                if (anim.power > 0f) {
                    // With power 1 and glow 1 the flash cube measures 0.12, give or take a 0.008
                    // flicker.
                    float flash = (0.03f + 0.09f * anim.power) * (0.55f + 0.45f * anim.glow) + (float) sin(anim.time * 50f) * 0.008f;
                    drawPartCore(0, 0.085f, -0.80f, flash, flash, flash, 0, 0, 0, -1, -1,
                            (0.4f + 0.6f * anim.power) * anim.glow, 0.95f * anim.glow, anim.glow, 1f);
                }
                length = -0.78f;
            }
            case SHOTGUN -> {
                drawSharpTip(0, 0.03f, 0.19f, 0.10f, 0.13f, 0.28f);
                for (int i = -1; i <= 1; i += 2)
                    drawColoredPart(i * 0.051f, 0.045f, 0.19f, 0.004f, 0.022f, 0.18f, color, 0.8f);
                drawGuardPlate(0, 0.03f, 0.345f, 0.105f, 0.14f, 0.03f);
                drawPartOffset(0, -0.05f, 0.01f, 0.065f, 0.13f, 0.08f, 0f, -0.26f, 0f, 34, 1.1f, 1.05f, 1f, 0f);
                drawGuardPlate(0, 0.075f, -0.05f, 0.12f, 0.15f, 0.16f);
                drawPommel(0, 0.075f, -0.05f, 0.126f, 0.156f, 0.025f);
                // Aiming turns progress into pumpBack: 0 to 1 over 0-0.2, held to 0.75, back to 0
                // by 1. Without aiming, progress instead drives kickLift = sin(πp), which moves
                // the rear tip.
                float pumpBack = 0f, kickLift = 0f;
                if (anim.progress >= 0f) {
                    float p = anim.progress;
                    if (anim.aiming) pumpBack = p < 0.2f ? Easing.smooth(p / 0.2f) : p < 0.75f ? 1f : 1f - Easing.smooth((p - 0.75f) / 0.25f);
                    else kickLift = (float) sin(PI * p);
                }
                // The barrels and the parts after them tilt by -0.55·pumpBack around this pivot;
                // clearSwing below stops the parts drawn after it from tilting.
                setSwing(0, 0.04f, -0.12f, 0, -0.55f * pumpBack, 0);
                for (int i = -1; i <= 1; i += 2) {
                    drawHilt(0, 0.085f + 0.036f * i, -0.29f, 0.07f, 0.068f, 0.34f);
                    drawGuardPlate(0, 0.085f + 0.036f * i, -0.485f, 0.09f, 0.088f, 0.05f);
                }
                drawPommel(0, 0.085f, -0.53f, 0.14f, 0.22f, 0.05f);
                for (int i = -1; i <= 1; i += 2)
                    drawColoredPart(0, 0.085f + 0.042f * i, -0.556f, 0.05f, 0.05f, 0.004f, color, (0.35f + 0.65f * anim.power) * anim.glow);
                drawGuardPlate(0, 0.163f, -0.29f, 0.02f, 0.014f, 0.32f);
                drawPommel(0, 0.085f, -0.20f, 0.084f, 0.155f, 0.03f);
                drawSharpTip(0, 0.02f, -0.30f + 0.1f * kickLift + 0.03f * min(1f, anim.sway), 0.10f, 0.065f, 0.16f);
                if (anim.power > 0f) {
                    float barrel = (0.3f + 0.7f * anim.power) * anim.glow;
                    for (int i = -1; i <= 1; i += 2)
                        drawPartCore(0, 0.085f + 0.036f * i, -0.4f, 0.074f, 0.072f, 0.18f * anim.power + 0.020f, 0, 0, 0, -1, -1, 1f, 0.45f + 0.4f * anim.power, 0.15f, barrel);
                }
                clearSwing();
                // Ejected shells fly while pumpBack is above 0.5 and progress is under 0.55. pump
                // = p - 0.15 drives a parabola: at p 0.35, pump 0.2 gives a rise of 0.12 - 0.088 =
                // 0.032 and a spin of 2.8.
                if (pumpBack > 0.5f && anim.progress < 0.55f) {
                    float pump = (anim.progress - 0.15f) * 1.0f;
                    if (pump > 0f) {
                        for (int i = -1; i <= 1; i += 2)
                            drawPartOffset(0.08f * pump * i, 0.1f + 0.036f * i + 0.6f * pump - 2.2f * pump * pump, -0.05f + 0.6f * pump, 0.05f, 0.05f, 0.08f, 0, pump * 14f, 0, 30, 1.2f, 0.5f, 0.35f, 0f);
                    }
                } else if (pumpBack > 0.2f && anim.progress >= 0.55f) {
                    // From progress 0.55 on, with pumpBack still above 0.2, the shells sit in the
                    // chamber and slide back as pumpBack falls.
                    for (int i = -1; i <= 1; i += 2)
                        drawPartTinted(0, 0.11f + 0.036f * i, -0.10f + 0.06f * (1f - pumpBack), 0.05f, 0.05f, 0.08f, 30, 1.2f, 0.5f, 0.35f, 0f);
                }
                length = -0.56f;
            }
            case ROCKET -> {
                drawPartTinted(0, 0.16f, -0.05f, 0.20f, 0.20f, 0.95f, 34, 1.05f, 1f, 0.95f, 0f);
                for (float ringZ : new float[]{-0.30f, 0.20f}) drawGuardPlate(0, 0.16f, ringZ, 0.225f, 0.225f, 0.07f);
                drawColoredPart(-0.101f, 0.16f, -0.05f, 0.004f, 0.03f, 0.30f, color, 0.7f);
                drawCap(0.02f, 0.05f, 0.2f, 0.13f, 0.035f, 0.2f);
                drawGuardPlate(0, 0.16f, 0.46f, 0.215f, 0.215f, 0.06f);
                drawPommel(0, 0.16f, -0.59f, 0.25f, 0.25f, 0.16f);
                drawPommel(0, 0.285f, -0.69f, 0.22f, 0.07f, 0.17f);
                drawPommel(0, 0.035f, -0.69f, 0.22f, 0.07f, 0.17f);
                for (int i = -1; i <= 1; i += 2) {
                    drawPartTinted(i * 0.055f, 0.24f, -0.75f, 0.035f, 0.05f, 0.03f, 33, 1f, 1f, 1f, 0f);
                    drawPartTinted(i * 0.055f, 0.08f, -0.75f, 0.035f, 0.05f, 0.03f, 33, 1f, 1f, 1f, 0f);
                }
                drawColoredPart(0, 0.16f, -0.67f, 0.12f, 0.12f, 0.02f, color, 0.55f + 0.45f * anim.glow);
                for (int i = -1; i <= 1; i += 2) {
                    drawColoredPart(i * 0.126f, 0.24f, -0.58f, 0.006f, 0.04f, 0.04f, color, 1f);
                    drawPartOffset(i * 0.09f, 0.34f, -0.50f, 0.04f, 0.14f, 0.04f, 0f, 0.7f, i * 0.2f, 33, 1f, 1f, 1f, 0f);
                }
                drawPartTinted(0, -0.02f, 0.02f, 0.07f, 0.14f, 0.08f, 29, 1f, 1f, 1f, 0f);
                drawSharpTip(0, -0.03f, -0.34f, 0.07f, 0.13f, 0.07f);
                drawGuardPlate(0.12f, 0.24f, -0.10f, 0.035f, 0.06f, 0.20f);
                drawColoredPart(0.12f, 0.28f, -0.18f, 0.016f, 0.016f, 0.016f, color, 1f);
                if (anim.progress >= 0f) {
                    float p = anim.progress;
                    // The fuse slides from z 0.85 to 0.45 between progress 0.2 and 0.7, and is
                    // drawn only while progress lies between 0.1 and 0.8.
                    float fuseZ = 0.85f - 0.4f * Easing.smooth(clamp((p - 0.2f) / 0.5f, 0f, 1f));
                    if (p > 0.1f && p < 0.8f) {
                        drawPartTinted(0, 0.16f, fuseZ + 0.1f, 0.10f, 0.10f, 0.30f, 28, 0.9f, 1.1f, 0.8f, 0f);
                        drawColoredPart(0, 0.16f, fuseZ - 0.08f, 0.07f, 0.07f, 0.05f, color, 1f);
                    }
                }
                if (anim.power > 0f) {
                    for (int i = 0; i < anim.count; i++) {
                        // Shells are spaced 0.07 apart and centred: count 3 gives x of -0.07, 0
                        // and 0.07.
                        float shellX = (i - (anim.count - 1) / 2f) * 0.07f;
                        drawPartTinted(shellX, 0.16f, -0.62f, 0.05f, 0.05f, 0.10f, 28, 1f, 1f, 1f, 0f);
                        drawColoredPart(shellX, 0.16f, -0.68f, 0.035f, 0.035f, 0.030f, color, anim.glow);
                    }
                }
                length = -0.74f;
            }
            case SNIPER -> {
                drawPartTinted(0, 0.04f, -0.34f, 0.07f, 0.07f, 1.28f, 34, 1.30f, 1.22f, 1.10f, 0f);
                for (float ringZ : new float[]{0.24f, -0.30f, -0.90f})
                    drawPommel(0, 0.04f, ringZ, 0.086f, 0.086f, 0.045f);
                drawHilt(0, 0.07f, 0.02f, 0.10f, 0.12f, 0.24f);
                drawSharpTip(0, 0.02f, 0.34f, 0.08f, 0.14f, 0.12f);
                drawPartOffset(0, -0.05f, 0.03f, 0.06f, 0.13f, 0.075f, 0f, -0.26f, 0f, 29, 1f, 1f, 1f, 0f);
                drawPommel(0, 0.04f, -1.00f, 0.07f, 0.09f, 0.08f);
                drawGuardBright(0, 0.04f, -1.14f, 0.030f, 0.20f, 0.22f);
                drawPartOffset(0, 0.04f, -1.25f, 0.028f, 0.141f, 0.141f, 0f, 0.785f, 0f, 31, 1.1f, 1.1f, 1.12f, 0f);
                for (int i = -1; i <= 1; i += 2)
                    drawColoredPart(i * 0.016f, 0.04f, -1.15f, 0.004f, 0.05f, 0.20f, color, 1f);
                drawPartCore(0, 0.155f, -0.04f, 0.075f, 0.075f, 0.30f, 0, 0, 0, 30, 55, 1f, 1f, 1f, 0f);
                for (int i = 0; i < 2; i++)
                    drawGuardPlate(0, 0.105f, -0.13f + i * 0.17f, 0.030f, 0.04f, 0.03f);
                drawColoredPart(0, 0.155f, -0.192f, 0.052f, 0.052f, 0.004f, color, 0.9f);
                drawColoredPart(-0.041f, 0.06f, 0.02f, 0.004f, 0.03f, 0.20f, color, 0.9f);
                float recoilDrop = 0f, sideLift = 0f, zoomScale = 0f;
                if (anim.progress >= 0f) {
                    float p = anim.progress;
                    // zoomScale ramps up over 0-0.2, holds, and ramps down over 0.8-1. sideLift is
                    // 0 until 0.2, rises to 1 at 0.5 and returns to 0 by 0.8. A spark flies on a
                    // parabola between 0.3 and 0.6.
                    zoomScale = p < 0.2f ? p / 0.2f : p > 0.8f ? (1f - p) / 0.2f : 1f;
                    sideLift = p < 0.2f ? 0f : p < 0.5f ? (p - 0.2f) / 0.3f : p < 0.8f ? 1f - (p - 0.5f) / 0.3f : 0f;
                    recoilDrop = 0.02f * zoomScale;
                    if (p > 0.3f && p < 0.6f) {
                        float spark = (p - 0.3f) * 3f;
                        drawColoredPart(0.06f + 0.3f * spark, 0.12f + 0.4f * spark - 1.2f * spark * spark, 0.04f + 0.1f * spark, 0.025f, 0.025f, 0.05f, color, 0.9f);
                    }
                }
                drawPommel(0.055f, 0.10f + recoilDrop, 0.06f + 0.1f * sideLift, 0.05f, 0.02f, 0.02f);
                drawPartOffset(0.085f, 0.10f + recoilDrop + 0.02f * zoomScale, 0.06f + 0.1f * sideLift, 0.034f, 0.034f, 0.034f, 0, 0, -1.2f * zoomScale, 30, 1f, 1f, 1f, 0f);
                if (anim.power > 0f) {
                    float flash = (0.04f + 0.1f * anim.power + (float) sin(anim.time * 40f) * 0.01f * anim.power) * (0.6f + 0.4f * anim.glow);
                    // At full power the flash turns white; below full power it uses the weapon
                    // colour times glow.
                    drawPartCore(0, 0.04f, -1.3f, flash, flash, flash, 0, 0, 0, -1, -1,
                            anim.power >= 1f ? 1f : red * anim.glow, anim.power >= 1f ? 1f : green * anim.glow, anim.power >= 1f ? 1f : blue * anim.glow, 1f);
                    for (int i = 0; i < 3; i++) {
                        // The rings chase each other: ring i is lit while (i + time·6) mod 3 is
                        // below power·3. At power 1 every ring stays lit; at lower power a moving
                        // subset is lit. Nothing is lit when glow is 0.2 or less.
                        boolean lit = (i + anim.time * 6f) % 3f < anim.power * 3f && anim.glow > 0.2f;
                        drawColoredPart(0, 0.04f, -0.45f - i * 0.2f, 0.086f, 0.086f, 0.030f, lit ? 4645119 : 2630704, lit ? 1f : 0.6f);
                    }
                }
                length = -1.28f;
            }
            case RUNEMINE -> {
                drawPartTinted(0, 0.16f, -0.30f, 0.19f, 0.19f, 0.60f, 34, 0.95f, 0.88f, 0.85f, 0f);
                drawPommel(0, 0.16f, -0.44f, 0.215f, 0.215f, 0.04f);
                drawPommel(0, 0.16f, -0.06f, 0.215f, 0.215f, 0.04f);
                drawPartTinted(0, 0.16f, -0.54f, 0.25f, 0.25f, 0.06f, 3, 1f, 0.97f, 0.92f, 0f);
                for (int i = 0; i < 4; i++) {
                    double angle = i * PI / 2 + PI / 4;
                    drawColoredPart((float) cos(angle) * 0.10f, 0.16f + (float) sin(angle) * 0.10f, -0.575f, 0.025f, 0.025f, 0.010f, color, 0.8f + 0.2f * (float) sin(anim.time * 4f + i));
                }
                // 1.0471976 is π/3, one chamber step. When idle the curve term is 1, so the spin
                // is 0; during an action the cylinder is turned back by π/3 times (1 - curve
                // value).
                float spin = 1.0471976f * ((anim.progress >= 0f ? Easing.curve(anim.progress, 1.2f) : 1f) - 1f);
                // Example: ammo 4 lights chambers 0 to 3; ammo -1 lights all six.
                int lit = anim.ammo < 0 ? 6 : Math.min(6, anim.ammo);
                for (int i = 0; i < 6; i++) {
                    float angle = spin + i * 1.0471976f;
                    float cx = (float) cos(angle) * 0.10f, cy = 0.16f + (float) sin(angle) * 0.10f;
                    drawPartOffset(cx, cy, 0.02f, 0.075f, 0.075f, 0.18f, 0f, 0f, angle, 31, 0.8f, 0.82f, 0.9f, 0f);
                    if (i < lit)
                        drawColoredPart(cx, cy, 0.115f, 0.04f, 0.04f, 0.012f, color, 1f);
                }
                drawPommel(0, 0.16f, 0.13f, 0.06f, 0.06f, 0.03f);
                drawPartTinted(0, -0.02f, 0.02f, 0.07f, 0.14f, 0.08f, 29, 1f, 1f, 1f, 0f);
                drawSharpTip(0, -0.03f, -0.34f, 0.07f, 0.13f, 0.07f);
                length = -0.58f;
            }
            case DRAUPNIR -> {
                drawSharpTip(0, 0.05f, 0.14f, 0.08f, 0.11f, 0.28f);
                drawPommel(0, 0.05f, 0.285f, 0.085f, 0.12f, 0.03f);
                drawPartOffset(0, -0.05f, 0.01f, 0.055f, 0.13f, 0.07f, 0f, -0.26f, 0f, 29, 1f, 1f, 1f, 0f);
                drawGuardPlate(0, 0.08f, -0.16f, 0.07f, 0.06f, 0.40f);
                drawPommel(0, 0.08f, -0.02f, 0.076f, 0.066f, 0.03f);
                drawPommel(0, 0.08f, -0.30f, 0.076f, 0.066f, 0.03f);
                for (int i = -1; i <= 1; i += 2)
                    drawColoredPart(i * 0.042f, 0.05f, 0.14f, 0.004f, 0.03f, 0.12f, color, 1f);
                drawSharpTip(0, 0, -0.22f, 0.05f, 0.08f, 0.07f);
                drawPommel(0, 0.17f, -0.40f, 0.024f, 0.22f, 0.024f);
                drawPommel(0, 0.29f, -0.40f, 0.05f, 0.03f, 0.05f);
                int runes = anim.ammo < 0 ? 3 : Math.min(3, anim.ammo);
                // At the start of an action the rings drop by 0.05 and ease back up as progress
                // rises.
                float drift = anim.progress >= 0f ? -0.05f * (1f - Easing.smooth(anim.progress)) : 0f;
                for (int i = 0; i < runes; i++)
                    drawRunes(0, 0.13f + i * 0.055f + drift, -0.40f, 0.13f, anim.time * (5 + i) + i, 1f + 0.15f * i);
                length = -0.52f;
            }
            case BIFROST -> {
                float charge = anim.power;
                // Every part up to clearSwing rolls by -0.18 around the grip centre.
                setSwing(0, 0.05f, -0.36f, 0, 0, -0.18f);
                drawPartTinted(0, 0.05f, -0.36f, 0.046f, 0.22f, 0.065f, 34, 0.7f, 0.65f, 0.65f, 0f);
                drawPartTinted(0, 0.03f, -0.36f, 0.05f, 0.08f, 0.07f, 29, 1.2f, 0.8f, 0.6f, 0f);
                float lean = 0.10f * charge;
                // Four fin points stored as flat x,y,z triples. The loop runs j = 0, 3 and 6,
                // giving three segments between consecutive points for each side. Charge moves the
                // two upper points forward by up to 0.05 and 0.10.
                float[] fins = {
                        0f, 0.15f, -0.36f, 0f, 0.30f, -0.39f, 0f, 0.44f, -0.35f + lean * 0.5f,
                        0f, 0.53f, -0.29f + lean
                };
                for (int i = -1; i <= 1; i += 2)
                    for (int j = 0; j + 5 < fins.length; j += 3) {
                        // The lower side (i = -1) mirrors y and lifts it by 0.10: for j = 0, y1 =
                        // -0.15 + 0.10 = -0.05 and y2 = -0.30 + 0.10 = -0.20.
                        float y1 = fins[j + 1] * i + (i < 0 ? 0.10f : 0f);
                        float y2 = fins[j + 4] * i + (i < 0 ? 0.10f : 0f);
                        drawSegment(0, y1, fins[j + 2], 0, y2, fins[j + 5], 0.036f, 30, 1.12f, 1.02f, 0.80f, 0f);
                        // Tints step along the segment index, with the lower side starting 3
                        // entries later and wrapping at the array length.
                        int tint = WeaponController3.BIFROST_COLORS[((j / 3) + (i < 0 ? 3 : 0)) % WeaponController3.BIFROST_COLORS.length];
                        drawPartCore(0.02f, (y1 + y2) / 2, (fins[j + 2] + fins[j + 5]) / 2, 0.006f, 0.05f, 0.030f,
                                0, 0, 0, -1, -1, Game.redOf(tint), Game.greenOf(tint), Game.blueOf(tint), 1f);
                    }
                // bladeY2 equals the lower fin end, -0.53 + 0.10. The two strings run from both
                // fin ends to (0.05, bladeLen), and bladeLen moves from -0.30 at charge 0 to 0.06
                // at charge 1.
                float bladeY1 = 0.53f, bladeY2 = -0.43f, bladeZ = -0.29f + lean;
                float bladeLen = -0.30f + 0.36f * charge;
                drawSegment(0, bladeY1, bladeZ, 0, 0.05f, bladeLen, 0.009f, -1, 1.2f, 1.2f, 1.2f, 0.7f);
                drawSegment(0, bladeY2, bladeZ, 0, 0.05f, bladeLen, 0.009f, -1, 1.2f, 1.2f, 1.2f, 0.7f);
                boolean lit = anim.ammo != 0;
                float flow = anim.progress >= 0f ? Easing.smooth(anim.progress) : 1f;
                if (lit && flow > 0.02f) {
                    // The beam is 0.72·flow long and centred so that its far end sits at bladeLen
                    // - beamLen, where the tip piece is drawn turned 0.785 (about π/4) around X.
                    float beamLen = 0.72f * flow;
                    drawPartTinted(0, 0.05f, bladeLen - beamLen / 2, 0.014f, 0.014f, beamLen, 33, 1.3f, 1.2f, 1.05f, flow < 1f ? 0.6f : 0f);
                    // The tip colour steps through BIFROST_COLORS eight times per unit of time,
                    // wrapping at the array length.
                    int tint = WeaponController3.BIFROST_COLORS[((int) (anim.time * 8f)) % WeaponController3.BIFROST_COLORS.length];
                    float core = 0.030f + 0.030f * charge;
                    drawPartCore(0, 0.05f, bladeLen - beamLen, core, core, core * 1.6f, 0, 0.785f, 0f, -1, -1, Game.redOf(tint) * 1.2f, Game.greenOf(tint) * 1.2f, Game.blueOf(tint) * 1.2f, 1f);
                    drawColoredPart(0, 0.07f, bladeLen + 0.02f, 0.004f, 0.04f, 0.06f, 16739029, 1f);
                    drawColoredPart(0, 0.03f, bladeLen + 0.02f, 0.004f, 0.04f, 0.06f, 7001599, 1f);
                }
                clearSwing();
                // Example: at charge 0 the returned length is -0.30 - 0.75 = -1.05.
                length = bladeLen - 0.75f;
            }
            case SURTR -> {
                // The core glows at 1 while flaming and at 0.55 otherwise, times a flicker between
                // 0.5 and 1.
                float glowPower = anim.flaming ? 1f : 0.55f;
                float flicker = 0.75f + 0.25f * (float) sin(anim.time * 9f);
                drawHilt(0, 0.08f, -0.02f, 0.15f, 0.15f, 0.06f);
                drawHilt(0, 0.08f, -0.14f, 0.15f, 0.15f, 0.04f);
                for (int i = -1; i <= 1; i += 2)
                    for (int j = -1; j <= 1; j += 2)
                        drawGuardPlate(i * 0.065f, 0.08f + j * 0.065f, -0.08f, 0.022f, 0.022f, 0.16f);
                drawColoredPart(0, 0.08f, -0.08f, 0.115f, 0.115f, 0.13f, 16742954, glowPower * flicker * 1.2f);
                drawColoredPart(0, 0.08f, -0.08f, 0.06f, 0.06f, 0.14f, 16769168, glowPower * flicker);
                drawPartTinted(0, -0.01f, -0.24f, 0.10f, 0.10f, 0.20f, 30, 1.1f, 0.95f, 0.75f, 0f);
                drawPommel(0, -0.01f, -0.16f, 0.106f, 0.106f, 0.02f);
                drawPommel(0, -0.01f, -0.32f, 0.106f, 0.106f, 0.02f);
                // The float cast avoids integer division. The gauge shrinks toward one end: fill
                // 0.5 moves its centre to z -0.20 and gives it a length of 0.085.
                float fill = anim.ammo < 0 ? 1f : Math.min(1f, (float) anim.ammo / Weapon.SURTR.maxAmmo);
                drawColoredPart(-0.052f, -0.01f, -0.24f + 0.08f * (1f - fill), 0.004f, 0.03f, 0.16f * fill + 0.005f, 16751168, 1f);
                drawHilt(0, 0.08f, -0.28f, 0.07f, 0.07f, 0.24f);
                drawPommel(0, 0.08f, -0.20f, 0.08f, 0.08f, 0.025f);
                drawPartTinted(0, 0.09f, -0.45f, 0.13f, 0.12f, 0.14f, 32, 0.85f, 0.8f, 0.78f, 0f);
                drawPartTinted(0, 0.125f, -0.555f, 0.11f, 0.045f, 0.11f, 32, 0.85f, 0.8f, 0.78f, 0f);
                drawPartOffset(0, 0.05f, -0.54f, 0.10f, 0.035f, 0.10f, 0, anim.flaming ? -0.25f : -0.08f, 0, 32, 0.85f, 0.8f, 0.78f, 0f);
                for (int i = -1; i <= 1; i += 2) {
                    drawPartOffset(i * 0.045f, 0.17f, -0.42f, 0.020f, 0.09f, 0.020f, 0f, 0.7f, i * 0.3f, 33, 1.2f, 1.1f, 1f, 0f);
                    drawColoredPart(i * 0.05f, 0.12f, -0.50f, 0.016f, 0.016f, 0.016f, 16752704, 1f);
                }
                float emberSize = 0.040f + 0.015f * (float) sin(anim.time * 31f) + (anim.flaming ? 0.03f : 0f);
                drawColoredPart(0, 0.09f, -0.61f, emberSize, emberSize, 0.04f, 16756800, 1f);
                // Brightness is 0.25 + 0.75 times the larger of a stretch ramp (1 at stretch 0, 0
                // at 1.2) and 0.6 while flaming. Stretch 0.6 without flaming gives 0.625.
                drawColoredPart(0, 0.162f, -0.08f, 0.12f, 0.008f, 0.14f, 16730656, 0.25f + 0.75f * Math.max(anim.stretch < 1.2f ? (1f - anim.stretch / 1.2f) : 0f, anim.flaming ? 0.6f : 0f));
                drawPartTinted(0, -0.03f, 0.02f, 0.06f, 0.13f, 0.08f, 29, 1f, 1f, 1f, 0f);
                drawGuardPlate(0, 0.20f, -0.06f, 0.03f, 0.03f, 0.18f);
                length = -0.63f;
            }
            case GRAPPLE -> {
                drawGuardPlate(0, 0.03f, 0.02f, 0.12f, 0.12f, 0.36f);
                for (float ringZ : new float[]{0.18f, -0.14f}) drawPommel(0, 0.03f, ringZ, 0.13f, 0.13f, 0.035f);
                drawHilt(0, 0.03f, -0.22f, 0.09f, 0.09f, 0.16f);
                // The wheel turns 9 per unit of time when reeled and 0.8 otherwise; its eight
                // teeth are spaced π/4 apart.
                float spin = anim.time * (anim.reeled ? 9f : 0.8f);
                drawGuardPlate(-0.068f, 0.03f, 0.04f, 0.012f, 0.16f, 0.16f);
                for (int i = 0; i < 8; i++) {
                    double angle = spin + i * PI / 4;
                    drawPartTinted(-0.10f, 0.03f + (float) sin(angle) * 0.065f, 0.04f + (float) cos(angle) * 0.065f, 0.045f, 0.04f, 0.045f, 54, 1f, 1f, 1f, 0f);
                }
                drawPommel(-0.10f, 0.03f, 0.04f, 0.05f, 0.08f, 0.08f);
                drawPartTinted(0, -0.08f, 0.12f, 0.06f, 0.12f, 0.08f, 29, 1f, 1f, 1f, 0f);
                drawColoredPart(0.061f, 0.04f, 0.04f, 0.004f, 0.03f, 0.14f, color, 1f);
                // When not reeled, a claw of three prongs 120 degrees apart is drawn, each prong
                // made of two segments; when reeled, only a single ball is drawn.
                if (!anim.reeled) {
                    drawPommel(0, 0.03f, -0.33f, 0.08f, 0.08f, 0.06f);
                    for (int i = 0; i < 3; i++) {
                        double angle = i * PI * 2 / 3 + PI / 2;
                        float cosA = (float) cos(angle), sinA = (float) sin(angle);
                        drawSegment(cosA * 0.030f, 0.03f + sinA * 0.030f, -0.34f, cosA * 0.10f, 0.03f + sinA * 0.10f, -0.45f, 0.036f, 30, 1f, 1f, 1f, 0f);
                        drawSegment(cosA * 0.10f, 0.03f + sinA * 0.10f, -0.45f, cosA * 0.05f, 0.03f + sinA * 0.05f, -0.52f, 0.030f, 31, 1.1f, 1.1f, 1.12f, 0f);
                    }
                    drawColoredPart(0, 0.03f, -0.37f, 0.03f, 0.03f, 0.02f, color, 1f);
                } else {
                    drawColoredPart(0, 0.03f, -0.32f, 0.045f, 0.045f, 0.045f, color, 1f);
                }
                length = -0.42f;
            }
            default -> {
                drawWeaponShape(weapon, anim);
                length = -0.40f;
            }
        }
        return length;
    }

    /**
     * The time argument drives the grow-in: grow rises through Easing.curve over the first 0.2 and
     * stays at 1 after that, and the orb is skipped while grow is 0.02 or less. Callers pass 9 for
     * a fully formed orb.
     */
    private void drawChargeOrb(AnimState anim, float time) {
        float grow = time < 0.2f ? Easing.curve(time / 0.2f, 1.5f) : 1f;
        if (grow <= 0.02f) return;
        drawPartTinted(0, 0.12f, 0, 0.038f, 0.42f * grow, 0.038f, 34, 1.2f, 1.1f, 1.0f, 0f);
        drawCap(0, 0, 0, 0.046f, 0.13f * grow, 0.046f);
        drawGuardPlate(0, -0.10f * grow, 0, 0.05f, 0.03f, 0.05f);
        drawGuardPlate(0, 0.30f * grow, 0, 0.06f, 0.08f, 0.07f);
        drawPommel(0, 0.26f * grow, 0, 0.046f, 0.02f, 0.05f);
        drawGuardBright(0, 0.30f * grow, -0.10f * grow, 0.022f, 0.14f * grow, 0.14f * grow);
        drawPartOffset(0, 0.23f * grow, -0.14f * grow, 0.02f, 0.1f * grow, 0.08f * grow, 0, -0.5f, 0, 31, 1.12f, 1.14f, 1.2f, 0f);
        // The coloured strip is boosted by 0.6 while time is below 0.4, then settles at 0.8.
        drawColoredPart(0, 0.29f * grow, -0.175f * grow, 0.014f, 0.2f * grow, 0.012f, 13625599, 0.8f + (time < 0.4f ? 0.6f : 0f));
        drawPartOffset(0, 0.31f * grow, 0.07f * grow, 0.02f, 0.05f, 0.07f * grow, 0, 0.4f, 0, 31, 0.9f, 0.92f, 1.0f, 0f);
    }

    /**
     * Draws one chain link as two long bars and two cross pieces forming a loop that is wide
     * across and length long; vertical picks the plane it lies in. For length 0.09, thin is 0.0216
     * and wide is 0.0648, so the bars sit ±0.0216 from the centre.
     */
    private void drawSymmetricPair(float x, float y, float z, boolean vertical, float length) {
        float thin = length * 0.24f, wide = length * 0.72f;
        for (int i = -1; i <= 1; i += 2)
            if (vertical) {
                drawGuardBright(x, y + i * (wide - thin) / 2, z, thin, thin, length);
                drawGuardBright(x, y, z + i * (length - thin) / 2, thin, wide, thin);
            } else {
                drawGuardBright(x + i * (wide - thin) / 2, y, z, thin, thin, length);
                drawGuardBright(x, y, z + i * (length - thin) / 2, wide, thin, thin);
            }
    }

    /**
     * Simpler models for FORCE, HORN, STONE, CHAIN and SEED, drawn in the current begin frame; any
     * other weapon draws nothing.
     */
    private void drawWeaponShape(Weapon weapon, AnimState anim) {
        int color = weapon.color;
        switch (weapon) {
            case FORCE -> {
                drawPartTinted(0, 0.02f, 0.08f, 0.16f, 0.16f, 0.24f, 30, 1.1f, 1f, 0.8f, 0f);
                for (int i = 0; i < 3; i++)
                    drawColoredPart(-0.082f, 0.02f, 0.02f + i * 0.07f, 0.004f, 0.05f, 0.03f, color, 1f);
                float core = 0.07f + 0.02f * (float) sin(anim.time * 6f) + 0.06f * anim.power;
                drawColoredPart(0, 0.02f, -0.14f, core, core, core, 10158048, 1f);
            }
            case HORN -> {
                for (int i = 0; i < 6; i++) {
                    // Six sections grow in radius from 0.07 to 0.21 while stepping back from z
                    // 0.30 to -0.45. Height bends by sin(t·2.4), so the bell below, which uses
                    // sin(2.4), lines up with the last section at t = 1.
                    float t = i / 5f, radius = 0.07f + t * 0.14f, hornZ = 0.30f - i * 0.15f;
                    float hornY = 0.16f - (float) sin(t * 2.4f) * 0.08f;
                    drawPartTinted(0, hornY, hornZ, radius, radius, 0.16f, 33, 1.2f, 1.15f, 1.05f, 0f);
                    if (i % 2 == 1)
                        drawPartTinted(0, hornY, hornZ, radius + 0.015f, radius + 0.015f, 0.03f, 30, 1.1f, 1f, 0.8f, 0f);
                }
                drawPartTinted(0, 0.16f - 0.08f * (float) sin(2.4f), -0.50f, 0.26f, 0.26f, 0.03f, 30, 1.1f, 1f, 0.8f, 0f);
                drawColoredPart(0, 0.16f - 0.08f * (float) sin(2.4f), -0.52f, 0.20f, 0.20f, 0.01f, color, 0.4f + anim.power);
                drawPartTinted(0, -0.03f, 0.02f, 0.06f, 0.13f, 0.08f, 29, 1f, 1f, 1f, 0f);
            }
            case STONE -> {
                drawPartTinted(0, 0.06f, 0.02f, 0.20f, 0.20f, 0.34f, 3, 0.95f, 0.93f, 0.90f, 0f);
                drawGuardPlate(0, 0.06f, 0.06f, 0.215f, 0.215f, 0.045f);
                drawPartTinted(0, 0.15f, -0.24f, 0.24f, 0.08f, 0.18f, 3, 1f, 0.98f, 0.95f, 0f);
                drawPartTinted(0, -0.035f, -0.24f, 0.24f, 0.07f, 0.18f, 3, 0.85f, 0.83f, 0.80f, 0f);
                drawColoredPart(0, 0.06f, -0.16f, 0.17f, 0.11f, 0.010f, 16747056, 0.8f);
                for (int i = -1; i <= 1; i++) {
                    drawPartTinted(i * 0.07f, 0.095f, -0.31f, 0.035f, 0.04f, 0.035f, 33, 1f, 1f, 1f, 0f);
                    drawPartTinted(i * 0.07f, 0.02f, -0.31f, 0.035f, 0.035f, 0.035f, 33, 1f, 1f, 1f, 0f);
                }
                drawPartTinted(0, -0.05f, 0.02f, 0.06f, 0.13f, 0.08f, 29, 1f, 1f, 1f, 0f);
            }
            case CHAIN -> {
                drawGuardPlate(0, 0.03f, 0.05f, 0.15f, 0.15f, 0.36f);
                drawPommel(0, 0.03f, -0.05f, 0.165f, 0.165f, 0.04f);
                drawGuardBright(0, 0.08f, -0.20f, 0.12f, 0.035f, 0.16f);
                drawGuardBright(0, -0.02f, -0.20f, 0.12f, 0.035f, 0.16f);
                drawColoredPart(0, 0.03f, -0.13f, 0.06f, 0.06f, 0.010f, color, 1f);
                for (int i = 0; i < 5; i++) {
                    // Links sit at t = 0.1, 0.3, 0.5, 0.7 and 0.9 and alternate orientation; the
                    // sag 0.20·sin(πt) is deepest at the middle link, at y -0.26.
                    float t = (i + 0.5f) / 5f;
                    drawSymmetricPair(0.09f * t, -0.06f - 0.20f * (float) sin(PI * t), -0.24f + 0.34f * t, i % 2 == 0, 0.09f);
                }
            }
            case SEED -> {
                drawPartTinted(0, 0.16f, -0.10f, 0.08f, 0.08f, 0.80f, 34, 1.05f, 1f, 0.95f, 0f);
                for (int i = 0; i < 4; i++) {
                    // Four prongs 90 degrees apart, turned 0.4 rad from the axes.
                    double angle = i * PI / 2 + 0.4f;
                    drawPartTinted((float) cos(angle) * 0.06f, 0.16f + (float) sin(angle) * 0.06f, -0.56f, 0.03f, 0.03f, 0.14f, 34, 0.9f, 0.85f, 0.80f, 0f);
                }
                drawColoredPart(0, 0.16f, -0.60f, 0.08f, 0.10f, 0.08f, 8314970, 0.7f + 0.3f * (float) sin(anim.time * 4f));
                for (int i = 0; i < 3; i++)
                    drawColoredPart((i - 1) * 0.05f, 0.23f, 0.05f - i * 0.15f, 0.05f, 0.012f, 0.07f, 5947456, 0.6f);
            }
            default -> {}
        }
    }

    // Flat 2D icon of the weapon; returns false when the weapon has no icon shape.
    static boolean drawItemShape(Canvas canvas, Weapon weapon, float x, float y, float size, float thick, int palette, float alpha) {
        // Shape coordinates are in units of size. ox moves the left edge 11 units left of x, so
        // shapes laid out across about 22 units end up centred on x.
        float ox = x - 11f * size;
        switch (weapon) {
            case MJOLNIR -> {
                canvas.fillRect(x - 1 * size, y - 1 * size, 2 * size, 8 * size, palette, alpha);
                canvas.fillRect(x - 6 * size, y - 6 * size, 12 * size, 6 * size, palette, alpha);
                canvas.line(x + 7 * size, y - 7 * size, x + 9 * size, y - 3 * size, thick, palette, alpha * 0.8f);
                canvas.line(x + 9 * size, y - 3 * size, x + 7.5f * size, y - 2 * size, thick, palette, alpha * 0.8f);
            }
            case FROST -> {
                canvas.line(ox + 4 * size, y + 5 * size, ox + 16 * size, y - 3 * size, thick * 1.2f, palette, alpha);
                canvas.fillQuad(ox + 14 * size, y - 7 * size, ox + 20 * size, y - 5 * size, ox + 18 * size, y + 1 * size, ox + 14.5f * size, y - 2 * size, palette, alpha);
                for (int i = 0; i < 3; i++) {
                    // Three lines at 60-degree steps cross at one point and form a six-pointed
                    // star of radius 3·size.
                    double angle = i * PI / 3;
                    float dx = (float) cos(angle) * 3 * size, dy = (float) sin(angle) * 3 * size;
                    canvas.line(ox + 4 * size - dx, y - 3 * size - dy, ox + 4 * size + dx, y - 3 * size + dy, thick, palette, alpha * 0.8f);
                }
            }
            case GREATAXE -> {
                canvas.line(ox + 1 * size, y + 4 * size, ox + 18 * size, y - 3 * size, thick * 1.4f, palette, alpha);
                canvas.fillQuad(ox + 12 * size, y - 7 * size, ox + 20 * size, y - 8 * size, ox + 22 * size, y + 3 * size, ox + 15 * size, y + 1 * size, palette, alpha);
                canvas.line(ox + 4 * size, y + 7 * size, ox + 8 * size, y + 7 * size, thick, palette, alpha * 0.6f);
                canvas.line(ox + 2 * size, y + 9 * size, ox + 9 * size, y + 9 * size, thick, palette, alpha * 0.4f);
            }
            case TWINAXES -> {
                for (int i = -1; i <= 1; i += 2) {
                    canvas.line(x - i * 7 * size, y + 6 * size, x + i * 3 * size, y - 5 * size, thick * 1.2f, palette, alpha);
                    canvas.fillQuad(x + i * 1 * size, y - 7 * size, x + i * 6 * size, y - 6 * size, x + i * 6 * size, y - 1 * size, x + i * 2 * size, y - 3 * size, palette, alpha);
                }
            }
            case RUNEMINE -> {
                canvas.fillCircle(x, y, 6 * size, palette, alpha);
                // The inner disc uses a fixed colour whatever palette is passed.
                canvas.fillCircle(x, y, 3 * size, 1313800, alpha);
                canvas.line(x, y - 2.5f * size, x, y + 2.5f * size, thick, palette, alpha);
            }
            case DRAUPNIR -> {
                canvas.drawCircle(x - 4 * size, y, 4 * size, thick * 1.3f, palette, alpha);
                canvas.drawCircle(x + 4 * size, y, 4 * size, thick * 1.3f, palette, alpha);
                for (int i = 0; i < 6; i++) {
                    double angle = i * PI / 3;
                    canvas.dot(x + 4 * size + (float) cos(angle) * 5 * size, y + (float) sin(angle) * 5 * size, 0.9f * size, palette, alpha);
                }
            }
            case BIFROST -> {
                canvas.arc(x - 3 * size, y, 7 * size, thick * 1.4f, -1.4137167f, 1.4137167f, palette, alpha);
                // This line joins the two ends of the arc, at the same angle as the arc limits,
                // closing the bow shape.
                canvas.line(x - 3 * size + (float) cos(1.413716694115407) * 7 * size, y - (float) sin(1.413716694115407) * 7 * size, x - 3 * size + (float) cos(1.413716694115407) * 7 * size, y + (float) sin(1.413716694115407) * 7 * size, thick * 0.6f, palette, alpha);
                canvas.line(ox + 2 * size, y, ox + 21 * size, y, thick, palette, alpha);
                canvas.fillTriangle(ox + 19 * size, y - 2 * size, ox + 19 * size, y + 2 * size, ox + 22 * size, y, palette, alpha);
            }
            case SURTR -> {
                canvas.fillRect(ox + 1 * size, y - 1.5f * size, 9 * size, 3.5f * size, palette, alpha);
                canvas.fillTriangle(ox + 10 * size, y - 4 * size, ox + 10 * size, y + 4 * size, ox + 21 * size, y, palette, alpha);
                canvas.fillTriangle(ox + 13 * size, y - 5 * size, ox + 16 * size, y - 2 * size, ox + 19 * size, y - 6 * size, palette, alpha * 0.7f);
            }
            // Weapons without an icon draw nothing and return false.
            default -> { return false; }
        }
        return true;
    }
}
