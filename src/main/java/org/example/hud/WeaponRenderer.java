/*
 * Builds the first-person view model of hand, weapon, force-cast effects, guard shield and muzzle
 * flash out of boxes sent to owner.blockRenderer. renderHand works out one hand position per frame
 * from walk bob, grip, recoil, swing, weapon swap and sag. It then draws the five pivot weapons
 * itself through drawWeapon and hands every other weapon to weapons.animator. Every box drawn here
 * passes through drawBox, which picks texture or color, rotates the box about a pivot and
 * multiplies in a tint. The tint fields and the swayAngle, pivotX and pivotZ fields are shared
 * state: callers set them before drawing and put swayAngle back to zero afterwards.
 */
package org.example.hud;

import static org.example.hud.Game.blueOf;
import static org.example.hud.Game.greenOf;
import static org.example.hud.Game.redOf;

import org.example.hud.Game.GameState;
import org.example.hud.Game.Weapon;
import org.joml.Vector3f;

final class WeaponRenderer {
    /**
     * Game whose player, timers, weapon controllers, random source and blockRenderer every draw
     * here reads; it is fixed at construction.
     */
    final Game owner;

    WeaponRenderer(Game game) {
        this.owner = game;
    }

    /** Center of the last drawn charge effect. */
    float lastX, lastY, lastZ = -0.5f;
    /** Tint multiplied into the color of every drawn part. */
    private float scaleX = 1f, scaleY = 1f, scaleZ = 1f;

    /**
     * Swap phases of 0.09 for lowering and 0.26 for raising, the same spans that renderHand uses
     * for a weapon change.
     */
    static final float SWAP_LOWER_TIME = 0.09f;
    static final float SWAP_RAISE_TIME = 0.26f;

    /**
     * Splits the packed color into its channels and passes -1 as the palette index, as the other
     * untextured parts here do.
     */
    void drawTinted(float x, float y, float z, float w, float h, float d, int color, float yaw) {
        drawBox(x, y, z, w, h, d, -1, redOf(color), greenOf(color), blueOf(color), yaw);
    }

    /**
     * Sway angle in radians for a pivot weapon. FORCE points straight ahead at 0, and the rest
     * turn by -0.3 about the hand.
     */
    static float getHandOffset(Weapon weapon) {
        return weapon == Weapon.FORCE ? 0f : -0.3f;
    }

    /** Rotation that drawBox applies to parts around (pivotX, pivotZ). */
    private float swayAngle, pivotX, pivotZ;

    /**
     * Gets its result in three steps: it resolves col into a tint or a texture, rotates the box
     * position about the current pivot, then multiplies in the team tint before adding one
     * textured box. The trailing yaw argument is forwarded unchanged.
     */
    void drawBox(float x, float y, float z, float w, float h, float d,
                         int col, float r, float g, float b, float yaw) {
        int tex;
        // A non-negative result is a packed color multiplied into r, g, b, and the box then has no
        // texture (-1). A negative result makes col itself the texture index for all four texture
        // slots.
        int encoded = HeldItemRenderer.colorOf(col);
        if (encoded >= 0) {
            r *= redOf(encoded);
            g *= greenOf(encoded);
            b *= blueOf(encoded);
            tex = -1;
        } else {
            tex = col;
        }
        float outYaw = 0f;
        // Rotates (x, z) about (pivotX, pivotZ) in the horizontal plane and also turns the box by
        // the same angle. Example: angle -0.3, pivot at the origin, point (0, -0.4) ends at about
        // (-0.118, -0.382).
        if (swayAngle != 0f) {
            float cosA = (float) Math.cos(swayAngle);
            float sinA = (float) Math.sin(swayAngle);
            float localX = x - pivotX;
            float localZ = z - pivotZ;
            x = pivotX + cosA * localX - sinA * localZ;
            z = pivotZ + sinA * localX + cosA * localZ;
            outYaw = swayAngle;
        }
        // The tint is multiplied into the color channels of the part.
        owner.blockRenderer.addBoxTextured(x, y, z, w, h, d, outYaw, 0f, r * scaleX, g * scaleY, b * scaleZ, yaw,
                tex, tex, tex, tex);
    }

    /**
     * Neutral tint and zero trailing argument, so the part shows only its palette color or texture
     * and the team tint.
     */
    void drawPart(float x, float y, float z, float w, float h, float d, int col) {
        drawBox(x, y, z, w, h, d, col, 1f, 1f, 1f, 0f);
    }

    /**
     * Adds the hand offsets together first. The weapon branch, the combat overlay, the shield and
     * the flash then all draw from the final handX, handY and handZ, so every offset must be
     * applied before the branch at usesPivot.
     */
    void renderHand() {
        // The team tint is stored in the scale fields, so every later drawBox uses it until the
        // next renderHand. That includes posed-body draws made through renderWeapon(Pose, Weapon).
        float[] vmScale = owner.modes.teamTint();
        scaleX = vmScale[0];
        scaleY = vmScale[1];
        scaleZ = vmScale[2];
        // Horizontal speed as a fraction of 13.5, capped at 1. At speed 6.75 the ratio is 0.5, so
        // sideways bob peaks at 0.006.
        float speedRatio = Math.min(1f, owner.player.getHorizontalSpeed() / 13.5f);
        boolean bobbing = owner.player.onGround && !owner.player.crouching;
        // Sine of the stride gives a side-to-side sway. The absolute cosine on the next line only
        // ever lowers the hand. Both are zero in the air or while crouching.
        float bobHorizontal = bobbing ? (float) Math.sin(owner.player.strideDistance) * 0.012f * speedRatio : 0f;
        float bobVertical = bobbing ? Math.abs((float) Math.cos(owner.player.strideDistance)) * 0.014f * speedRatio : 0f;
        float handX = 0.3f + owner.gripX + bobHorizontal + owner.handSway.offsetX();
        float handY = -0.27f + owner.gripY - bobVertical - (owner.player.crouching ? 0.05f : 0f)
                - owner.recoil * 0.12f + owner.handSway.offsetY() + owner.gripZ * 0.012f;
        float handZ = -0.78f + owner.gripZ * 0.085f;

        // A positive swingStrength maps to progress 1 - min(1, strength), and -1 means no swing.
        // The arc sin(pi * p) peaks at p = 0.5, dropping the hand by 0.20 and moving it 0.08
        // toward less negative z.
        float swingProgress = owner.swingStrength > 0f ? 1f - Math.min(1f, owner.swingStrength) : -1f;
        if (swingProgress >= 0f) {
            float arc = (float) Math.sin(Math.PI * swingProgress);
            handY -= 0.20f * arc;
            handZ += 0.08f * arc;
        }
        Weapon renderWeapon = owner.selectedWeapon;
        float weaponYaw = 0f;
        float weaponTilt = 0f;
        final float swapHalfway = 0.09f;
        WeaponController3 controller = owner.weapons;
        // For shotgunTime below 0.09 the previous weapon is drawn sinking, eased in. From there
        // until 0.35 the new weapon rises, and the easeOutBack argument (t - 0.09) / 0.26 runs
        // from 0 to 1 with overshoot 1.4. Tilt and yaw are only consumed by the animator branch.
        if (controller.shotgunTime < swapHalfway && controller.previousWeapon != null
                && controller.previousWeapon != owner.selectedWeapon) {
            renderWeapon = controller.previousWeapon;
            float lower01 = KillFeed.easeIn(controller.shotgunTime / swapHalfway);
            handY -= 0.45f * lower01;
            weaponTilt = -0.7f * lower01;
            weaponYaw = 0.35f * lower01;
        } else if (controller.shotgunTime < 0.35f) {
            float raise01 = 1f - KillFeed.easeOutBack((controller.shotgunTime - swapHalfway) / 0.26f, 1.4f);
            handY -= 0.45f * raise01;
            weaponTilt = 0.6f * raise01;
            weaponYaw = -0.45f * raise01;
        }
        // Sag is 1 minus the frost slow, faded in by a smoothstep of rifleTime between 0.3 and
        // 0.8. Example: rifleTime 0.55 gives s = 0.5, so smoothstep is 0.5 and half the sag is
        // applied.
        float strengthSag = 1f - owner.weapons.getFrostSlow();
        if (strengthSag > 0.001f) {
            float sway = Math.clamp((controller.rifleTime - 0.3f) / 0.5f, 0f, 1f);
            strengthSag *= sway * sway * (3f - 2f * sway);
        }
        if (strengthSag > 0.001f) {
            handX += 0.22f * strengthSag;
            handY -= 0.32f * strengthSag;
            handZ += 0.12f * strengthSag;
            weaponTilt -= 0.55f * strengthSag;
            weaponYaw += 0.50f * strengthSag;
        }

        // Drawn whenever a slam is playing or charge is above zero, whichever weapon is held.
        float forceCharge = owner.forceWeapon.level();
        ForceCastAnim forceAnim = owner.forceCast;
        float chargePunch = forceAnim.windup();
        float chargeFlare = forceAnim.glow();
        if (forceAnim.slamTimer > 0f || forceCharge > 0f) {
            // The sine of slamTimer * pi rises and falls over a timer span of one. Example: timer
            // 0.5 gives a full strike of 1, which thrusts the fist 0.35 forward.
            float slamStrike = forceAnim.slamTimer > 0f ? (float) Math.sin(forceAnim.slamTimer * Math.PI) : 0f;
            float charging = forceCharge > 0f ? KillFeed.easeOut(forceCharge) : 0f;
            float pulse = 1f + 0.25f * slamStrike + 0.14f * chargePunch;
            // New random tremor every frame, within ±0.008 times the windup.
            float windupTremorX = chargePunch > 0f ? (owner.random.nextFloat() - 0.5f) * 0.016f * chargePunch : 0f;
            float windupTremorY = chargePunch > 0f ? (owner.random.nextFloat() - 0.5f) * 0.016f * chargePunch : 0f;
            float cx = -0.20f + 0.08f * charging + windupTremorX;
            float cy = 0.07f * charging - 0.04f * slamStrike + windupTremorY;
            float cz = 0.30f * charging - slamStrike * 0.10f;
            ForceCastAnim forceBlend = owner.forceCast;
            // While the cast is active the fist blends toward a home point. The weight
            // easeOut(min(1, chargePunch * 6)) saturates once windup reaches 1/6. Tremor is added
            // to the target so the shake survives the blend.
            if (forceBlend.isActive()) {
                float windup = KillFeed.easeOut(Math.min(1f, chargePunch * 6f));
                float homeX = -0.21f - 0.02f * chargePunch, homeY = 0.03f - 0.03f * chargePunch,
                        homeZ = -0.03f + 0.07f * chargePunch;
                cx += (homeX + windupTremorX - cx) * windup;
                cy += (homeY + windupTremorY - cy) * windup;
                cz += (homeZ - cz) * windup;
            }
            // The brighter of windup squared and flare wins. Example: windup 0.5 with no flare
            // gives glow 0.25.
            float glow = Math.max(chargePunch * chargePunch, chargeFlare);
            float glowR = 1.1f + 1.3f * glow, glowG = 1.1f + 0.9f * glow, glowB = 1.1f + 0.3f * glow;
            drawBox(cx, -0.22f + cy + slamStrike * 0.05f, -0.50f + cz - slamStrike * 0.35f,
                    0.15f * pulse, 0.15f * pulse, 0.18f * pulse, 52, 1f + 1.6f * glow, 1f + 0.9f * glow, 1f + 0.2f * glow, 0.75f * glow);
            drawBox(cx, -0.18f + cy + slamStrike * 0.05f, -0.57f + cz - slamStrike * 0.35f,
                    0.15f * pulse, 0.05f * pulse, 0.05f * pulse, 51, glowR, glowG, glowB, 0.7f * glow);
            drawBox(cx, -0.27f + cy, -0.33f + cz - slamStrike * 0.30f, 0.11f, 0.11f, 0.32f, 52, 1, 1, 1, 0);
            drawBox(cx, -0.255f + cy, -0.30f + cz - slamStrike * 0.30f, 0.13f, 0.10f, 0.20f, 51, 1, 1, 1, 0);
            // The trace line is warm white during windup and otherwise takes the selected weapon's
            // color.
            int traceColor = chargePunch > 0f ? 0xFFF0C0 : owner.selectedWeapon.color;
            float traceGlow = 1f + 1.5f * glow;
            drawBox(cx, -0.23f + cy, -0.42f + cz - slamStrike * 0.30f, 0.14f, 0.02f, 0.03f, -1,
                    redOf(traceColor) * traceGlow, greenOf(traceColor) * traceGlow, blueOf(traceColor) * traceGlow, 1f);

            // Mote count is 3 + round(5 * windup), so 3 to 8 when windup is in (0, 1]. Motes are
            // spaced by 2π/count, their orbit shrinks from 0.20 to 0.13 and they spin faster as
            // windup grows.
            if (chargePunch > 0f) {
                float wx = cx, wy = -0.21f + cy, wz = -0.52f + cz;
                int motes = 3 + Math.round(5f * chargePunch);
                for (int i = 0; i < motes; i++) {
                    float angle = owner.time * (5.0f + 9.0f * chargePunch) + i * 6.2832f / motes;
                    float orbit = 0.20f - 0.07f * chargePunch;
                    float size = 0.012f + 0.012f * chargePunch;
                    drawBox(wx + (float) Math.cos(angle) * orbit, wy + (float) Math.sin(angle) * orbit,
                            wz + (float) Math.sin(angle * 1.7f) * 0.04f,
                            size, size, size, -1, 2.2f, 1.9f, 1.2f, 1f);
                }
                // Fourteen sparks are spread by the 2.39996 rad step with phases 0.618 apart. Life
                // wraps in [0, 1), so each spark moves from radius 0.40 in to 0.10. Brightness
                // ramps over the first quarter of life and then fades. Each spark is a five-box
                // trail, with boxes 0.011 apart and 0.0006 smaller each step.
                for (int i = 0; i < 14; i++) {
                    float life = (owner.time * (1.8f + 2.2f * chargePunch) + i * 0.618f) % 1f;
                    float a = (float) i * 2.39996f;
                    float ex = (float) Math.cos(a), ey = (float) Math.sin(a) * 0.8f;
                    float ez = 0.3f * (float) Math.sin(a * 3f);
                    float radius = 0.10f + 0.30f * (1f - life);
                    float brightness = Math.min(1f, life * 4f) * (1f - life) * 1.8f * (0.3f + 0.7f * chargePunch);
                    for (int k = 0; k < 5; k++) {
                        float r2 = radius + k * 0.011f;
                        float size = 0.0055f - k * 0.0006f;
                        drawBox(wx + ex * r2, wy + ey * r2, wz + ez * r2, size, size, size,
                                -1, brightness * 1.3f, brightness * 1.3f, brightness * 1.35f, 1f);
                    }
                }
                // Records the windup center, updated only while windup is positive.
                lastX = wx;
                lastY = wy;
                lastZ = wz;

                // At full windup four thin bars form a square frame of half-size r. The frame
                // wobbles by ±0.015, and its brightness rises with flare.
                if (chargePunch >= 1f) {
                    float r = 0.19f + 0.015f * (float) Math.sin(owner.time * 30f), t = 0.008f;
                    float side = 1.4f + chargeFlare * 2f;
                    drawBox(wx, wy + r, wz, r * 2f, t, t, -1, side * 1.3f, side * 1.15f, side * 0.7f, 1f);
                    drawBox(wx, wy - r, wz, r * 2f, t, t, -1, side * 1.3f, side * 1.15f, side * 0.7f, 1f);
                    drawBox(wx + r, wy, wz, t, r * 2f, t, -1, side * 1.3f, side * 1.15f, side * 0.7f, 1f);
                    drawBox(wx - r, wy, wz, t, r * 2f, t, -1, side * 1.3f, side * 1.15f, side * 0.7f, 1f);
                }
            }

            // Flash plate for the peak of a slam. Example: a strike of 1 gives size 0.12 + 0.20 ×
            // 0.4 = 0.20.
            if (slamStrike > 0.6f) {
                float e = 0.12f + 0.20f * (slamStrike - 0.6f);
                drawBox(cx, -0.20f + cy, -0.72f + cz - slamStrike * 0.35f, e, e, 0.01f, -1, 1f, 0.96f, 0.85f, 0.8f);
            }
        }

        // Only the current weapon takes fire flash, so a weapon lowering mid-swap gets no kick.
        float liveFlash = renderWeapon == owner.selectedWeapon ? owner.flashAmount : 0f;
        float chamberTemp = 1f;
        // Flicker runs only while the flash is partial, the first loadout weapon is selected and
        // the flash is at least fireCooldown.
        if (liveFlash > 0f && liveFlash < 1f && owner.selectedWeapon == owner.loadout[0]
                && liveFlash >= owner.fireCooldown - 0.0001f) {
            // The bucket advances 22 times per unit of owner.time, so the flicker level holds
            // steady within each bucket.
            int bucket = (int) (owner.time * 22f);
            // Hashed flicker value per time bucket, in [0, 1].
            float h = (((bucket * -1640531535) ^ (bucket * -2048144789 >>> 13)) >>> 8 & 0xff) / 255f;
            // Hash values below 0.3 give a dim 0.12. Others map linearly into 0.45 to 1.0.
            chamberTemp = h < 0.3f ? 0.12f : 0.45f + h * 0.55f;
        }

        // Random jitter of up to ±0.005 plus a push toward less negative z that scales with flash.
        if (liveFlash > 0f) {
            handX += (owner.random.nextFloat() - 0.5f) * 0.010f * liveFlash;
            handY += (owner.random.nextFloat() - 0.5f) * 0.010f * liveFlash;
            handZ += liveFlash * 0.030f;
        }
        // A hit flash adds a small jitter of ±0.002, independent of firing.
        if (owner.overlay.hitFlash.flashTimer > 0f) {
            handX += (owner.random.nextFloat() - 0.5f) * 0.004f;
            handY += (owner.random.nextFloat() - 0.5f) * 0.004f;
        }

        float muzzleX;
        float renderMuzzleY;
        float muzzleZ;
        // swayAngle and the pivot are set before the hand parts and drawWeapon, so both turn about
        // the hand. drawWeapon returns the muzzle z in the unturned frame, which is then rotated
        // the same way drawBox does. Example: HORN length -0.46 at -0.3 rad puts the muzzle about
        // 0.136 left and 0.439 forward of the hand.
        if (usesPivot(renderWeapon)) {
            swayAngle = getHandOffset(renderWeapon);
            pivotX = handX;
            pivotZ = handZ;

            drawPart(handX + 0.01f, handY - 0.12f, handZ + 0.10f, 0.10f, 0.11f, 0.12f, 52);
            drawBox(handX - 0.035f, handY - 0.09f, handZ + 0.06f, 0.03f, 0.05f, 0.10f, 51, 1.1f, 1.1f, 1.1f, 0f);
            drawPart(handX + 0.04f, handY - 0.20f, handZ + 0.28f, 0.10f, 0.10f, 0.30f, 52);
            drawPart(handX + 0.04f, handY - 0.185f, handZ + 0.34f, 0.125f, 0.12f, 0.20f, 51);
            drawPart(handX + 0.10f, handY - 0.20f, handZ + 0.30f, 0.02f, 0.02f, 0.26f, 31);
            drawBox(handX + 0.04f, handY - 0.16f, handZ + 0.20f, 0.13f, 0.02f, 0.03f, -1,
                    redOf(renderWeapon.color), greenOf(renderWeapon.color), blueOf(renderWeapon.color), 1f);

            float muzzleLocalZ = drawWeapon(renderWeapon, handX, handY, handZ, liveFlash);
            float length = muzzleLocalZ - handZ;
            // Reset before the projection and before the animator branch, so later boxes are not
            // turned by accident.
            swayAngle = 0f;
            muzzleX = handX - (float) Math.sin(getHandOffset(renderWeapon)) * length;
            muzzleZ = handZ + (float) Math.cos(getHandOffset(renderWeapon)) * length;
            renderMuzzleY = handY + 0.03f;
        } else {
            // The animator draws the remaining weapons itself, using the tilt, yaw and chamber
            // flicker from above, and returns the muzzle position.
            Vector3f muzzle = owner.weapons.animator.renderWeapon(renderWeapon, handX, handY, handZ,
                    weaponTilt, weaponYaw, owner.weapons.buildAnimState(renderWeapon, liveFlash, chamberTemp));
            muzzleX = muzzle.x;
            renderMuzzleY = muzzle.y;
            muzzleZ = muzzle.z;
        }

        // The overlay drawn by match combat is passed this renderer, so its boxes pick up the same
        // turn. Pivot weapons use their hand offset and the others take element 3 of their
        // HeldItemRenderer pose. The last argument is handZ minus the horizontal distance from
        // hand to muzzle.
        swayAngle = usesPivot(renderWeapon) ? getHandOffset(renderWeapon) : HeldItemRenderer.getPose(renderWeapon)[3];
        pivotX = handX;
        pivotZ = handZ;
        if (owner.match != null) owner.match.combat.renderWeapon(this, handX, renderMuzzleY - 0.03f, handZ + 0.05f,
                handZ - (float) Math.hypot(muzzleX - handX, muzzleZ - handZ));
        swayAngle = 0f;

        // The shield sits at a fixed view position and does not follow the hand. It is bright
        // during a block or when parryTimer is above 0.15, and a dim cyan otherwise. A block
        // pushes it 0.08 further forward.
        if (owner.guarding || owner.blockTimer > 0f || owner.parryTimer > 0f) {
            boolean shieldFlash = owner.parryTimer > 0.15f || owner.blockTimer > 0f;
            float tint = shieldFlash ? 1.0f : 0.35f;
            float tintG = shieldFlash ? 1.0f : 0.9f;
            float tintB = 1.0f;
            float zKick = owner.blockTimer > 0f ? -0.08f : 0f;
            float shieldX = -0.20f, shieldY = -0.12f, shieldZ = -0.55f + zKick;
            drawBox(shieldX, shieldY, shieldZ, 0.34f, 0.26f, 0.01f, -1, tint * 0.25f, tintG * 0.45f, tintB * 0.6f, 1f);
            drawBox(shieldX, shieldY + 0.13f, shieldZ, 0.36f, 0.018f, 0.02f, -1, tint, tintG, tintB, 1f);
            drawBox(shieldX, shieldY - 0.13f, shieldZ, 0.36f, 0.018f, 0.02f, -1, tint, tintG, tintB, 1f);
            drawBox(shieldX - 0.17f, shieldY, shieldZ, 0.018f, 0.28f, 0.02f, -1, tint, tintG, tintB, 1f);
            drawBox(shieldX + 0.17f, shieldY, shieldZ, 0.018f, 0.28f, 0.02f, -1, tint, tintG, tintB, 1f);
            drawPart(shieldX + 0.02f, shieldY - 0.20f, shieldZ + 0.18f, 0.10f, 0.10f, 0.30f, 52);
        }

        // Flash core of random size 0.10 to 0.18 at the muzzle worked out above, only for gun
        // weapons in their current slot.
        if (owner.flashAmount > 0f && renderWeapon == owner.selectedWeapon && isGun(renderWeapon)) {
            float core = 0.10f + owner.random.nextFloat() * 0.08f;
            drawBox(muzzleX, renderMuzzleY, muzzleZ, core, core, core, -1, 1f, 0.94f, 0.63f, 1f);
        }
    }

    /**
     * These five are drawn by drawWeapon with the hand pivot. Every other weapon goes through
     * weapons.animator.
     */
    private static boolean usesPivot(Weapon weapon) {
        return weapon == Weapon.FORCE || weapon == Weapon.HORN || weapon == Weapon.CHAIN
                || weapon == Weapon.SEED || weapon == Weapon.STONE;
    }

    /** True for the weapons that show a muzzle flash. */
    private static boolean isGun(Weapon weapon) {
        return switch (weapon) {
            case RIFLE, SHOTGUN, ROCKET, SNIPER, DRAUPNIR, RUNEMINE -> true;
            default -> false;
        };
    }

    /**
     * Draws a cross-shaped link of four boxes, two for each side value of -1 and +1. With width
     * 0.018, bars sit 0.0185 apart across and 0.0285 along z. yOriented chooses the axis and the
     * shade.
     */
    private void drawSlider(float x, float y, float z, boolean yOriented) {
        final float halfLength = 0.075f;
        final float width = 0.018f;
        final float flange = 0.055f;
        for (int side = -1; side <= 1; side += 2) {
            if (yOriented) {
                drawBox(x, y + side * (flange - width) / 2f, z, width, width, halfLength, 31, 1.05f, 1.05f, 1.08f, 0f);
                drawBox(x, y, z + side * (halfLength - width) / 2f, width, flange, width, 31, 1.05f, 1.05f, 1.08f, 0f);
            } else {
                drawBox(x + side * (flange - width) / 2f, y, z, width, width, halfLength, 31, 0.9f, 0.9f, 0.93f, 0f);
                drawBox(x, y, z + side * (halfLength - width) / 2f, flange, width, width, 31, 0.9f, 0.9f, 0.93f, 0f);
            }
        }
    }

    /**
     * Draws a pivot weapon in the unturned frame with (x, y, z) at the hand, tinting glow parts
     * with weapon.color. It returns the muzzle or tip z, which renderHand turns into the muzzle
     * position. Flash brightens the glow parts.
     */
    private float drawWeapon(Weapon weapon, float x, float y, float z, float flash) {
        int tone = weapon.color;
        float cr = redOf(tone), cg = greenOf(tone), cb = blueOf(tone);

        switch (weapon) {
            case FORCE -> {
                // Charged means a level of at least 1. The disc then pulses between 0.6 and 1.0
                // and the gauntlet moves 0.06 forward; otherwise the disc follows the fire flash.
                // Glow swings between 0.2 and 1.0, faster when charged.
                boolean charged = owner.forceWeapon.level() >= 1f;
                float disc = charged ? 0.8f + 0.2f * (float) Math.sin(owner.time * 14f)
                        : (flash > 0f ? 0.3f * flash : 0f);
                float clutch = charged ? -0.06f : 0f;
                float glow = 0.6f + 0.4f * (float) Math.sin(owner.time * (charged ? 9 : 3));
                float px = x - 0.06f, py = y + 0.02f, pz = z - 0.05f + clutch;

                drawPart(px + 0.05f, py - 0.13f, pz + 0.30f, 0.10f, 0.10f, 0.36f, 52);
                drawPart(px + 0.045f, py - 0.115f, pz + 0.20f, 0.12f, 0.115f, 0.10f, 30);
                for (int i = 0; i < 3; i++) {
                    float fz = pz + 0.28f + i * 0.08f;
                    drawBox(px - 0.005f, py - 0.110f, fz, 0.004f, 0.045f, 0.030f, -1, cr * glow, cg * glow, cb * glow, 1f);
                }
                drawBox(px + 0.05f, py - 0.075f, pz + 0.33f, 0.05f, 0.004f, 0.20f, -1, cr * glow, cg * glow, cb * glow, 1f);
                drawPart(px + 0.02f, py - 0.07f, pz + 0.1f, 0.09f, 0.08f, 0.1f, 51);
                drawBox(px, py, pz, 0.11f, 0.11f, 0.035f, 51, 1.05f, 1.05f, 1.05f, 0f);
                drawBox(px, py, pz - 0.02f, 0.05f, 0.05f, 0.006f, -1, cr * glow, cg * glow, cb * glow, 1f);

                // Four fingers. The two middle ones are taller, a closing disc draws them together
                // and shortens them by up to 40%, and their tips grow.
                for (int i = 0; i < 4; i++) {
                    float fx = px - 0.042f + i * 0.028f + (i - 1.5f) * 0.006f * (1f - disc);
                    float height = (i == 1 || i == 2) ? 0.085f : 0.07f;
                    height *= 1f - disc * 0.4f;
                    drawBox(fx, py + 0.055f + height * 0.5f, pz - disc * 0.02f, 0.022f, height, 0.024f, 51, 1.08f, 1.08f, 1.08f, 0f);
                    float edge = charged ? 1.0f : 0.45f;
                    drawBox(fx, py + 0.055f + height + 0.010f - disc * 0.02f,
                            pz - 0.015f - disc * 0.045f, 0.020f, 0.030f - disc * 0.01f, 0.02f + disc * 0.03f, -1, cr * 0.8f, cg * 0.8f, cb * 0.8f, edge);
                }

                drawPart(px + 0.07f, py - 0.01f, pz - 0.01f - disc * 0.03f, 0.05f, 0.022f, 0.024f, 51);
                float singie = 0.025f + 0.015f * glow + (charged ? 0.02f : 0f) + 0.04f * flash;
                drawBox(px, py, pz - 0.09f, singie, singie, singie, -1, 0.5f + 0.5f * flash, 1f, 0.85f, 1f);
                // The tip sits 0.09 in front of the palm, which is z - 0.14 normally and z - 0.20
                // when charged.
                return pz - 0.09f;
            }
            case HORN -> {
                // Sag starts when charge passes 0.5. Example: charge 1.0 pushes the bell 0.05
                // further forward.
                float sag = owner.chargeAmount > 0.5f ? (owner.chargeAmount - 0.5f) * 0.10f : 0f;
                // Six segments widen from 0.05 to 0.16 and step 0.12 forward each, dropping along
                // sin(along * 2.4) * 0.07. Odd segments get a band and a color mark, and even ones
                // after the first get a rim.
                for (int ridge = 0; ridge < 6; ridge++) {
                    float along = ridge / 5f;
                    float dia = 0.05f + along * 0.11f;
                    float rz = z + 0.25f - ridge * 0.12f;
                    float ry = y + 0.05f - (float) Math.sin(along * 2.4f) * 0.07f;
                    float shade = 0.8f + along * 0.25f;
                    drawBox(x, ry, rz, dia, dia, 0.13f, 33, shade, shade * 0.98f, shade * 0.94f, 0f);
                    if (ridge % 2 == 1) {
                        drawPart(x, ry, rz, dia + 0.012f, dia + 0.012f, 0.025f, 30);
                        drawBox(x - dia / 2f - 0.007f, ry, rz, 0.004f, dia * 0.4f, 0.012f, -1, cr * 0.7f, cg * 0.7f, cb * 0.7f, 1f);
                    }
                    if (ridge % 2 == 0 && ridge > 0) {
                        drawBox(x, ry, rz + 0.04f, dia + 0.006f, dia + 0.006f, 0.01f, 33, shade * 0.8f, shade * 0.76f, shade * 0.7f, 0f);
                    }
                }
                // Same height as the curve at along = 1, so the bell lines up with the last
                // segment.
                float tipY = y + 0.05f - 0.07f * (float) Math.sin(2.4f);
                drawBox(x, tipY, z - 0.44f - sag, 0.2f, 0.2f, 0.02f, 30, 0.9f, 0.9f, 0.9f, 0f);
                drawBox(x, tipY, z - 0.455f - sag, 0.15f, 0.15f, 0.01f, -1,
                        cr * (0.3f + flash), cg * (0.3f + flash), cb * (0.3f + flash), 1f);
                drawPart(x, y - 0.10f, z + 0.10f, 0.055f, 0.12f, 0.08f, 29);
                return z - 0.46f;
            }
            case CHAIN -> {
                // While the chain is latched, spin runs at 9 instead of 0.8. Spin drives the four
                // turning lugs and the link feed.
                boolean flying = owner.chainController.chainLatched;
                float spin = owner.time * (flying ? 9.0f : 0.8f);
                drawBox(x, y - 0.02f, z + 0.12f, 0.13f, 0.13f, 0.4f, 31, 0.78f, 0.78f, 0.8f, 0f);
                drawPart(x, y - 0.02f, z + 0.02f, 0.145f, 0.145f, 0.05f, 30);
                drawPart(x, y - 0.02f, z + 0.24f, 0.145f, 0.145f, 0.05f, 30);
                drawBox(x + 0.08f, y - 0.02f, z + 0.14f, 0.03f, 0.12f, 0.12f, 31, 0.6f, 0.6f, 0.62f, 0f);
                for (int k = 0; k < 4; k++) {
                    double a = spin + k * Math.PI / 2;
                    drawPart(x + 0.1f, y - 0.02f + (float) Math.sin(a) * 0.045f,
                            z + 0.14f + (float) Math.cos(a) * 0.045f, 0.02f, 0.03f, 0.03f, 30);
                }
                drawBox(x, y + 0.035f, z - 0.15f, 0.12f, 0.04f, 0.17f, 31, 1.05f, 1.05f, 1.08f, 0f);
                drawBox(x, y - 0.075f, z - 0.15f, 0.12f, 0.04f, 0.17f, 31, 1.05f, 1.05f, 1.08f, 0f);
                drawBox(x, y - 0.02f, z - 0.07f, 0.12f, 0.15f, 0.03f, 31, 0.85f, 0.85f, 0.88f, 0f);
                for (int side = -1; side <= 1; side += 2) {
                    drawPart(x + side * 0.035f, y + 0.005f, z - 0.215f, 0.02f, 0.025f, 0.02f, 33);
                    drawPart(x + side * 0.035f, y - 0.045f, z - 0.215f, 0.02f, 0.025f, 0.02f, 33);
                }
                drawBox(x, y - 0.02f, z - 0.09f, 0.06f, 0.06f, 0.01f, -1, cr, cg, cb, flying ? 0.5f : 1f);

                // Feed scrolls links by one 0.07 spacing and then wraps. Example: spin 1.75 gives
                // feed 0.035, which puts the first link at z + 0.215. Links that pass z - 0.06 are
                // skipped.
                float feed = (spin * 0.02f) % 0.07f;
                for (int link = 0; link < 5; link++) {
                    float lz = z + 0.25f - link * 0.07f - feed;
                    if (lz < z - 0.06f) continue;
                    drawSlider(x, y + 0.07f, lz, link % 2 == 0);
                }
                if (!flying) {
                    drawSlider(x, y - 0.10f, z - 0.235f, true);
                    drawSlider(x, y - 0.16f, z - 0.215f, false);
                }
                drawPart(x, y - 0.13f, z + 0.14f, 0.06f, 0.13f, 0.08f, 29);
                return z - 0.24f;
            }
            case SEED -> {
                // The bud shows while SEED ammo remains or a hit flash is active. Its pulse runs
                // from 0.4 to 1.0.
                boolean budded = owner.ammo[Weapon.SEED.ordinal()] > 0 || owner.overlay.hitFlash.flashTimer > 0f;
                float bloomPulse = 0.7f + 0.3f * (float) Math.sin(owner.time * 4f);
                drawBox(x, y - 0.03f, z + 0.08f, 0.08f, 0.08f, 0.50f, 7, 1.05f, 1.00f, 0.95f, 0f);
                drawPart(x, y - 0.03f, z + 0.20f, 0.095f, 0.095f, 0.04f, 30);
                // Four prongs sit at quarter turns offset by 0.4 rad, each 0.06 from the axis.
                for (int p = 0; p < 4; p++) {
                    double a = p * Math.PI / 2 + 0.4f;
                    drawBox(x + (float) Math.cos(a) * 0.06f, y + (float) Math.sin(a) * 0.06f,
                            z - 0.20f, 0.03f, 0.03f, 0.12f, 7, 0.9f, 0.85f, 0.8f, 0f);
                }
                if (budded) {
                    float bud = 0.13f + 0.01f * bloomPulse;
                    drawBox(x, y - 0.01f, z - 0.31f, bud, bud * 1.25f, bud, -1,
                            1.1f * bloomPulse, 1.4f * bloomPulse, 0.5f * bloomPulse, 1f);
                    drawBox(x, y - 0.01f, z - 0.31f - bud * 0.5f, bud * 0.45f, bud * 0.6f, 0.01f, -1, 1f, 1f, 0.8f, 1f);
                    drawPart(x, y - 0.01f + bud * 0.72f, z - 0.31f, bud * 0.9f, bud * 0.25f, bud * 0.9f, 30);
                }
                for (int leaf = 0; leaf < 3; leaf++) {
                    drawBox(x + (leaf - 1) * 0.05f, y + 0.07f, z + 0.10f - leaf * 0.12f, 0.05f, 0.012f, 0.07f, -1, 0.36f, 0.56f, 0.24f, 0f);
                    drawBox(x + (leaf - 1) * 0.025f, y + 0.02f, z + 0.10f - leaf * 0.12f, 0.012f, 0.05f, 0.012f, 34, 0.9f, 0.9f, 0.9f, 0f);
                }
                for (int r = 0; r < 4; r++) {
                    drawBox(x, y - 0.03f, z + 0.30f - r * 0.1f, 0.086f, 0.02f, 0.012f, 34, 0.7f, 0.7f, 0.7f, 0f);
                }
                drawBox(x, y - 0.03f, z + 0.30f, 0.09f, 0.09f, 0.08f, 29, 1.2f, 1.0f, 0.9f, 0f);
                drawPart(x, y - 0.13f, z + 0.14f, 0.06f, 0.13f, 0.08f, 29);
                return z - 0.36f;
            }
            case STONE -> {
                // Holding fire during play speeds the hex ring's spin from 1.5 to 14.
                boolean hurling = owner.keys.isDown(KeyBinding.FIRE) && owner.state == GameState.PLAYING;
                float spin = owner.time * (hurling ? 14.0f : 1.5f);
                // Stored stone over 140, capped at 1. Example: 70 gives 0.5. The side gauge length
                // is 0.26 * max(0.05, charge), so it never drops below 0.013.
                float charge = Math.min(1f, owner.hornController.storedStone / 140f);
                drawBox(x, y + 0.01f, z + 0.10f, 0.16f, 0.16f, 0.30f, 3, 0.95f, 0.93f, 0.9f, 0f);
                drawBox(x, y + 0.01f, z + 0.12f, 0.172f, 0.172f, 0.04f, 31, 0.8f, 0.8f, 0.82f, 0f);
                drawBox(x, y + 0.085f, z - 0.12f, 0.20f, 0.07f, 0.17f, 3, 1.0f, 0.98f, 0.95f, 0f);
                drawBox(x, y - 0.075f, z - 0.12f, 0.20f, 0.06f, 0.17f, 3, 0.85f, 0.83f, 0.8f, 0f);
                drawBox(x, y + 0.005f, z - 0.045f, 0.18f, 0.12f, 0.02f, -1, 1f, 0.5f + 0.3f * charge, 0.18f, hurling ? 1f : 0.55f);
                // This loop covers -1, 0 and 1, giving three pairs of teeth including a center
                // pair.
                for (int side = -1; side <= 1; side++) {
                    drawPart(x + side * 0.060f, y + 0.035f, z - 0.19f, 0.03f, 0.04f, 0.03f, 33);
                    drawPart(x + side * 0.060f, y - 0.028f, z - 0.19f, 0.03f, 0.035f, 0.03f, 33);
                }
                for (int h = 0; h < 6; h++) {
                    double a = spin + h * Math.PI / 3;
                    drawBox(x + (float) Math.cos(a) * 0.05f, y + 0.005f + (float) Math.sin(a) * 0.04f,
                            z - 0.07f, 0.03f, 0.03f, 0.03f, 31, 1.05f, 1.05f, 1.05f, 0f);
                }
                drawBox(x - 0.081f, y + 0.02f, z + 0.10f, 0.004f, 0.03f, 0.26f * Math.max(0.05f, charge), -1, cr, cg, cb, 1f);
                drawPart(x, y - 0.12f, z + 0.12f, 0.06f, 0.14f, 0.08f, 29);
                return z - 0.20f;
            }
            // Draws nothing and reports a tip 0.4 ahead. This is reached only for weapons outside
            // usesPivot, through renderWeapon(Pose, Weapon).
            default -> {
                return z - 0.4f;
            }
        }
    }

    // The weapon a posed body holds, drawn at its right hand in world space and turned to its facing
    // (the entity shadow pass points the hub's blockRenderer at its own batch for this call)
    void renderWeapon(org.example.cloth.Pose pose, Weapon weapon) {
        Vector3f hand = pose.jointPosition(1, new Vector3f());
        // The pose yaw becomes the sway angle about the hand, so the whole weapon faces the body's
        // way. Flash is zero, and the returned tip depth is not used.
        swayAngle = pose.getYaw();
        pivotX = hand.x;
        pivotZ = hand.z;
        drawWeapon(weapon, hand.x, hand.y, hand.z, 0f);
        // Reset so that later first-person boxes are not turned by this body's yaw.
        swayAngle = 0f;
    }
}
