package org.example.hud;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.example.cloth.HeroProfile;
import org.example.cloth.PlayerRig;
import org.example.cloth.Pose;
import org.example.cloth.Rig;
import org.example.cloth.RigPose;
import org.example.render.BlockBatchRenderer;
import org.example.render.Names;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the player rig as boxes into a block batch. */
final class RobotRenderer {
    /** Randomness for the thruster flame flicker. */
    static final Random random = new Random();

    private static final Rig rig = PlayerRig.RIG;
    /** Per-box atlas layer indices (4 corners), or null for untextured boxes. */
    private static final int[][] partTextureIndices = new int[rig.boxes.length][];
    /** Aim pivot lead at rest. */
    private static final float AIMPIVOT_IDLE = 0.1f;
    /** Aim pivot lead at full charge. */
    private static final float AIMPIVOT_CHARGED = 0.3f;
    /** Distance over which a piece fades out near the aim target. */
    private static final float EDGE_FADE_RANGE = 0.15f;
    /** Distance past the box extent at which a piece starts fading. */
    private static final float EDGE_LIMIT_ARM = 0.1f;
    /** Same as {@link #EDGE_LIMIT_ARM}, for boxes on the chest bone. */
    private static final float EDGE_LIMIT_PIVOT = 0.3f;

    /** Horizontal offset applied to the aimed body. */
    private final Vector3f aimOffset = new Vector3f();
    /** Parts that keep their own baked color instead of the tint. */
    private static final boolean[] fixedColorParts = new boolean[rig.boxes.length];
    /** Shin accent boxes whose glow grows with the shield animation. */
    private static final boolean[] accentParts = new boolean[rig.boxes.length];

    /**
     * Base boxes on torso and arm bones, widened by the hero's bulk.
     */
    private static final boolean[] bulkScaledParts = new boolean[rig.boxes.length];

    /**
     * Base boxes whose first texture is mech; they take the hero tint.
     */
    private static final boolean[] mechParts = new boolean[rig.boxes.length];

    /**
     * Base boxes whose first texture is mech_dark; they take the hero shade.
     */
    private static final boolean[] mechDarkParts = new boolean[rig.boxes.length];
    /** Batch that receives the emitted boxes. */
    private final BlockBatchRenderer batch;
    /** Scratch vectors for emitting posed boxes. */
    private final Vector3f partPos = new Vector3f(), scratchPos = new Vector3f();

    /**
     * Scratch for thruster flame placement.
     */
    private final Vector3f flamePos = new Vector3f(), flameDir = new Vector3f();
    private final Quaternionf partRot = new Quaternionf();
    private final float[] partAngles = new float[3];
    /**
     * Hero tint for the current render. It also replaces the caller's tints for extras and cape.
     */
    private final float[] scaledTintA = new float[3];

    private final float[] scaledTintB = new float[3];
    /** Scale for boxes on the head bone (1.0 = normal). */
    static float headScale = 1.0f;
    /** Skin variant for the next render; reset after use. */
    int variant;
    /**
     * Parts to skip in the next render, tested via {@link DebrisEffect#isPartEnabled}; reset after use.
     */
    long hiddenMask;
    /**
     * When non-null and not aiming, pieces close to this point are shrunk or skipped.
     */
    Vector3f focusPoint;
    /** Skip boxes on the weapon and pump bones. */
    boolean slim;
    /**
     * When set, render with this overlay batch and no thruster flame.
     */
    BlockBatchRenderer overlayBatch;
    /** Color of the glow shell. */
    private static final float glowR = 0.16470589f, glowG = 0.13333334f, glowB = 0.2f;

    /**
     * Sets variant and hidden mask for the next render only; returns this for chaining.
     */
    RobotRenderer withHidden(int variant, long hidden) {
        this.variant = variant;
        this.hiddenMask = hidden;
        return this;
    }

    /**
     * Create a cosmetic rig renderer that emits into {@code batch}.
     */
    RobotRenderer(BlockBatchRenderer batch) {
        this.batch = batch;
    }

    /**
     * Emits the rig without a hero skin.
     */
    void render(Pose pose, float[] tints, int accentColor, boolean shieldActive,
                float shieldAnim, float waveBoost, float walkTime) {
        // No aim target, so facing and aimCharge are unused.
        renderPosed(pose, null, tints, accentColor, shieldActive, shieldAnim, waveBoost, walkTime, null, 0, 0);
    }

    /**
     * Like {@link #render}, tinted for {@code hero}.
     */
    void renderWithTint(Pose pose, Hero hero, float[] tints, int accentColor,
                        boolean shieldActive, float shieldAnim, float waveBoost, float walkTime) {
        renderPosed(pose, hero, tints, accentColor, shieldActive, shieldAnim, waveBoost, walkTime, null, 0, 0);
    }

    /**
     * Full render: optional hero skin and optional aim target {@code lookAt}.
     */
    void renderPosed(Pose pose, Hero hero, float[] tints, int accentColor,
                     boolean shieldActive, float shieldAnim, float waveBoost, float walkTime,
                     Vector3f lookAt, float facing, float aimCharge) {
        RigPose pa = pose.rigPose;
        int effVariant = variant;
        long effHidden = hiddenMask;
        variant = 0; // both apply to this render only
        hiddenMask = 0;
        if (hero != null) {
            float[] ta = SkinDraw.tintsFor(hero, effVariant), tb = SkinDraw.shadesFor(hero, effVariant);
            for (int i = 0; i < 3; i++) {
                // Maps a tint of 0..1 to a factor of 0.7..1.0 on the skin color. Example: tint 0.5
                // gives 0.85 times the skin value.
                scaledTintA[i] = ta[i] * (0.7f + 0.3f * tints[i]);
                scaledTintB[i] = tb[i] * (0.7f + 0.3f * tints[i]);
            }
            // From here on, tints is the scaled skin tint, so extra boxes and cape pieces drawn by
            // drawPart get it.
            tints = scaledTintA;
        }
        boolean ranged = lookAt != null;
        if (ranged) {
            anchor.set(pose.camera.position);
            float pelvisH = pa.worldPositions[PlayerRig.BONE_NECK].y + 0.2f - anchor.y;
            // Ratio of target height to the anchor-to-neck height plus 0.2, clamped to 0.6..1.15.
            // The 0.3 floor keeps a collapsed pose from dividing by zero or blowing up the ratio.
            aimScale = Math.clamp((lookAt.y - anchor.y) / Math.max(0.3f, pelvisH),
                    0.6f, 1.15f);
            Vector3f pel = pa.worldPositions[PlayerRig.BONE_PELVIS];
            float cs = Math.clamp((aimCharge - 0.9f) / 0.5f, 0f, 1f);
            // Smoothstep from idle to charged lead as aimCharge goes from 0.9 to 1.4. Example:
            // aimCharge 1.15 gives cs 0.5 and pivot 0.2.
            float pivot = AIMPIVOT_IDLE + (AIMPIVOT_CHARGED - AIMPIVOT_IDLE) * cs * cs * (3f - 2f * cs);
            aimOffset.set(
                    lookAt.x - (anchor.x + (pel.x - anchor.x) * aimScale) - (float) Math.sin(facing) * pivot,
                    0,
                    lookAt.z - (anchor.z + (pel.z - anchor.z) * aimScale) + (float) Math.cos(facing) * pivot);
            // Caps the horizontal shift at 0.5 (0.25 is 0.5 squared).
            if (aimOffset.lengthSquared() > 0.25f) aimOffset.normalize(0.5f);
            // How far the chest moves under the aim scale and offset.
            Vector3f hp = pa.worldPositions[PlayerRig.BONE_CHEST];
            // The same scale-then-offset that edgeFade applies to every piece, measured at the
            // chest.
            partOffset.set(hp).sub(anchor).mul(aimScale).add(anchor).add(aimOffset).sub(hp);
        } else {
            aimOffset.zero();
            partOffset.zero();
        }
        // Ranges 0.6..1.0, plus 0.6 while the shield is active.
        float pulsePhase = 0.8f + 0.2f * (float) Math.sin(walkTime * 5)
                + (shieldActive ? 0.6f : 0f);
        // Eyes alternate between open and shut every half unit of walk time.
        boolean blinkOpen = (int) (walkTime * 2) % 2 == 0;
        for (int bi = 0; bi < rig.boxes.length; bi++) {
            if (!pa.isBoxActive(bi, ranged)) continue;
            // Aim-hidden bones and the forward chest boxes.
            if (ranged && (skipParts[rig.boxes[bi].boneIndex] || hiddenParts[bi])) continue;
            Rig.Box bx = rig.boxes[bi];
            if (slim && (bx.boneIndex == PlayerRig.BONE_WEAPON || bx.boneIndex == PlayerRig.BONE_PUMP)) continue;
            if (hero != null && HeroProfile.isHidden(bx)) continue;
            // Guarded by a non-zero mask so the lookup is skipped when nothing is hidden. A true
            // result drops the box. Kind 0 and index bi match resolvePart.
            if (effHidden != 0 && DebrisEffect.isPartEnabled(hero, 0, bi, effHidden)) continue;
            pa.transformBox(bi, partPos, partRot);
            float pX = bx.size.x(), pY = bx.size.y(), pZ = bx.size.z();
            // Bulk widens x and z only; height is kept.
            if (hero != null && bulkScaledParts[bi]) {
                pX *= hero.bulk;
                pZ *= hero.bulk;
            }
            if (!ranged && focusPoint != null) {
                float halfExtent = 0.5f * Math.max(pX, Math.max(pY, pZ));
                // Distance from the box's outer half-extent, less a further 0.25. Example: size
                // 0.2 at 0.6 away gives 0.25, so keep is about 0.29. Boxes whose reduced distance
                // is below about 0.04 are dropped.
                float dist = partPos.distance(focusPoint) - halfExtent - 0.25f; // surface distance
                float keep = Math.clamp(dist / 0.85f, 0f, 1f);
                if (keep < 0.05f) continue;
                pX *= keep;
                pY *= keep;
                pZ *= keep;
            }
            if (ranged) {
                float edge = edgeFade(lookAt, pX, pY, pZ, bx.boneIndex == PlayerRig.BONE_CHEST);
                if (edge < 0.05f) continue;
                pX *= edge;
                pY *= edge;
                pZ *= edge;
            }
            toEulerAngles(partRot, partAngles);
            if (bx.boneIndex == PlayerRig.BONE_HEAD && headScale != 1.0f) {
                Vector3f h = pa.worldPositions[PlayerRig.BONE_HEAD];
                // Scales the offset from the head bone so the head grows about its joint.
                partPos.sub(h).mul(headScale).add(h);
                pX *= headScale;
                pY *= headScale;
                pZ *= headScale;
            }
            // Glow boxes are emitted with alpha 1 and no texture, which also keeps them out of the
            // glow shell.
            if (bx.glow > 0) {
                int glowColor = bx.color;
                float glowIntensity = bx.glow;
                if (bx.tag != null) {
                    switch (bx.tag) {
                        case "accent" -> {
                            glowColor = accentColor;
                            // At full shield animation the shin accent glows 1.75 times as bright.
                            if (accentParts[bi]) glowIntensity *= 1f + shieldAnim * 0.75f;
                        }
                        case "core" -> {
                            // Pulsing core
                            glowColor = shieldActive ? 0xFF6A2A : glowColor;
                            glowIntensity *= pulsePhase;
                        }
                        case "visor" -> {
                            // glowing visor
                            glowColor = shieldActive ? 0xFF6A2A : glowColor;
                        }
                        case "blink" -> {
                            glowColor = blinkOpen ? 0xFF4040 : 0x401010;
                        }
                        default -> {
                        }
                    }
                }
                emitBox(partPos.x, partPos.y, partPos.z, pX, pY, pZ, partAngles[0], partAngles[1], partAngles[2], Game.redOf(glowColor) * glowIntensity, Game.greenOf(glowColor) * glowIntensity, Game.blueOf(glowColor) * glowIntensity, 1f, -1, -1, -1, -1);
            } else {
                int[] texIdx = partTextureIndices[bi];
                float scale = bx.shade;
                // Fixed-color parts stay white; hero skins tint mech and mech_dark parts.
                float[] ptx = fixedColorParts[bi] ? Game.WHITE_TINT : hero == null ? tints
                        : mechParts[bi] ? scaledTintA : mechDarkParts[bi] ? scaledTintB : Game.WHITE_TINT;
                float pr = scale * ptx[0], pg = scale * ptx[1], pb = scale * ptx[2];
                // Textured white boxes keep the texture color. Other boxes are multiplied by their
                // own color.
                if (bx.textures != null && bx.color == 0xFFFFFF) {
                    pr *= 1.0f;
                    pg *= 1.0f;
                    pb *= 1.0f;
                } else {
                    pr *= Game.redOf(bx.color);
                    pg *= Game.greenOf(bx.color);
                    pb *= Game.blueOf(bx.color);
                }
                if (texIdx == null) emitBox(partPos.x, partPos.y, partPos.z, pX, pY, pZ, partAngles[0], partAngles[1], partAngles[2], pr, pg, pb, 0f, -1, -1, -1, -1);
                else emitBox(partPos.x, partPos.y, partPos.z, pX, pY, pZ, partAngles[0], partAngles[1], partAngles[2], pr, pg, pb, 0f, texIdx[0], texIdx[1], texIdx[2], texIdx[3]);
            }
        }
        // Extra boxes appended after the base rig, posed on their own bone each frame.
        if (hero != null) {
            Rig ex = hero.getExtra();
            // Entries below getBaseCount are skipped, and resolvePart kind 1 rejects the same
            // range.
            for (int ei = hero.getBaseCount(); ei < ex.boxes.length; ei++) {
                Rig.Box bx = ex.boxes[ei];
                if (effHidden != 0 && DebrisEffect.isPartEnabled(hero, 1, ei, effHidden)) continue;
                // While aiming, only fingerprinted extras on bones outside skipParts are drawn.
                if (ranged && (!bx.fingerprinted || skipParts[bx.boneIndex])) continue;
                // Poses the box on its bone: the offset is rotated by the bone and then moved to
                // the bone's position. drawPart reads partPos and partRot, so both are set first.
                pa.worldRotations[bx.boneIndex].transform(bx.offset, partPos).add(pa.worldPositions[bx.boneIndex]);
                pa.worldRotations[bx.boneIndex].mul(bx.rotationQuat, partRot);
                drawPart(bx, hero.getLayers(ei), tints, pa, ranged ? lookAt : null);
            }
            // Cape pieces, posed by the profile.
            HeroProfile profile = hero.getCape();
            for (int pi = 0; pi < profile.getExtraBoneCount(); pi++) {
                if (effHidden != 0 && DebrisEffect.isPartEnabled(hero, 2, pi, effHidden)) continue;
                profile.poseExtraBone(pa, pi, partPos, partRot);
                drawPart(profile.getExtraBone(pi), null, tints, pa, ranged ? lookAt : null);
            }
        }
        // No flames while aiming or in overlay mode.
        if ((waveBoost > 0.05f || shieldActive) && !ranged && overlayBatch == null) {
            Quaternionf pelRot = pa.worldRotations[PlayerRig.BONE_CHEST];
            pelRot.transform(flameDir.set(0, -1, 0));
            toEulerAngles(pelRot, partAngles);
            for (int side = -1; side <= 1; side += 2) {
                pose.sidePosition(side, flamePos);
                // Example: waveBoost 1 with random 0 gives 0.5. The maximum is 0.75, plus 0.1 with
                // the shield.
                float flameLen = 0.15f + waveBoost * (0.35f + random.nextFloat() * 0.25f) + (shieldActive ? 0.1f : 0f);
                // Shifts the centre down by half the length plus 0.02, so the flame starts 0.02
                // below the side point.
                flamePos.fma(0.02f + flameLen / 2f, flameDir);
                int col = shieldActive ? 0xFF7A2A : 0x9AE8FF;
                // Goes straight to the batch, bypassing emitBox, so flames get no glow shell.
                // Color is boosted 1.2 times.
                batch.putVoxel(flamePos.x, flamePos.y, flamePos.z, 0.1f, flameLen, 0.1f, partAngles[0], partAngles[1], partAngles[2], Game.redOf(col) * 1.2f, Game.greenOf(col) * 1.2f, Game.blueOf(col) * 1.2f, 1f, -1, -1, -1, -1);
                // bright white core
                batch.putVoxel(flamePos.x, flamePos.y, flamePos.z, 0.05f, flameLen * 0.7f, 0.05f, partAngles[0], partAngles[1], partAngles[2], 1f, 1f, 1f, 1f, -1, -1, -1, -1);
            }
        }
    }

    /**
     * Resolves one part ({@code kind} 0: base box, 1: extra box, other: cape piece) to its world transform, size and
     * tint without drawing it. Writes into {@code out} and returns true, or false when {@code index} is out of range.
     */
    boolean resolvePart(Pose pose, Hero hero, int variant, float[] tints, int kind, int index, DebrisEffect.Debris out) {
        RigPose pa = pose.rigPose;
        float[] ta = SkinDraw.tintsFor(hero, variant), tb = SkinDraw.shadesFor(hero, variant);
        // Local arrays, so resolving does not overwrite the tints of a render in progress.
        float[] scaledTintA = new float[3], scaledTintB = new float[3];
        for (int i = 0; i < 3; i++) {
            scaledTintA[i] = ta[i] * (0.7f + 0.3f * tints[i]);
            scaledTintB[i] = tb[i] * (0.7f + 0.3f * tints[i]);
        }
        Rig.Box bx;
        int[] texIdx;
        float[] ptx;
        switch (kind) {
            case 0 -> {
                if (index < 0 || index >= rig.boxes.length) return false;
                bx = rig.boxes[index];
                pa.transformBox(index, out.position, out.rotation);
                texIdx = partTextureIndices[index];
                // Unlike renderPosed, there is no no-hero branch: untinted parts resolve to white.
                ptx = fixedColorParts[index] ? Game.WHITE_TINT : mechParts[index] ? scaledTintA : mechDarkParts[index] ? scaledTintB : Game.WHITE_TINT;
            }
            case 1 -> {
                Rig ex = hero.getExtra();
                if (index < hero.getBaseCount() || index >= ex.boxes.length) return false;
                bx = ex.boxes[index];
                pa.worldRotations[bx.boneIndex].transform(bx.offset, out.position).add(pa.worldPositions[bx.boneIndex]);
                pa.worldRotations[bx.boneIndex].mul(bx.rotationQuat, out.rotation);
                texIdx = hero.getLayers(index);
                // Same tint rule as drawPart: white boxes that are untextured or mech take the
                // skin tint.
                ptx = bx.color == 0xFFFFFF && (bx.textures == null || "mech".equals(bx.textures[0])) ? scaledTintA : Game.WHITE_TINT;
            }
            default -> {
                HeroProfile profile = hero.getCape();
                if (index < 0 || index >= profile.getExtraBoneCount()) return false;
                bx = profile.getExtraBone(index);
                profile.poseExtraBone(pa, index, out.position, out.rotation);
                texIdx = null;
                ptx = bx.color != 0xFFFFFF ? Game.WHITE_TINT : scaledTintA;
            }
        }
        out.scale.set(bx.size.x(), bx.size.y(), bx.size.z());
        if (kind == 0 && hero != null && bulkScaledParts[index]) {
            out.scale.x *= hero.bulk;
            out.scale.z *= hero.bulk;
        }
        if (bx.glow > 0) {
            // Accent glow uses a fixed color here because no accent color is passed in.
            int gcol = "accent".equals(bx.tag) ? 0xFFD070 : bx.color;
            out.tintR = Game.redOf(gcol) * bx.glow;
            out.tintG = Game.greenOf(gcol) * bx.glow;
            out.tintB = Game.blueOf(gcol) * bx.glow;
            // Alpha 1 marks the piece as emissive; no texture layers.
            out.tintA = 1f;
            Arrays.fill(out.uvRect, -1);
            return true;
        }
        float scale = bx.shade;
        out.tintR = scale * ptx[0] * (bx.textures != null && bx.color == 0xFFFFFF ? 1.0f : Game.redOf(bx.color));
        out.tintG = scale * ptx[1] * (bx.textures != null && bx.color == 0xFFFFFF ? 1.0f : Game.greenOf(bx.color));
        out.tintB = scale * ptx[2] * (bx.textures != null && bx.color == 0xFFFFFF ? 1.0f : Game.blueOf(bx.color));
        out.tintA = 0f;
        for (int l = 0; l < 4; l++) out.uvRect[l] = texIdx == null ? -1 : texIdx[l];
        return true;
    }

    /** Overlay shell color used in overlay mode. */
    final float[] glowColor = new float[3];
    /**
     * Alpha of the overlay shell.
     */
    float overlayAlpha;
    /**
     * How far the overlay shell extends past each face.
     */
    float overlaySpread;
    /**
     * When set outside overlay mode, opaque boxes also get a shell here in the glow color.
     */
    BlockBatchRenderer glowBatch;
    float glowSize;
    /** Base boxes on the chest bone with a z offset above 0.15, hidden while aiming. */
    private static final boolean[] hiddenParts;
    /** Bones whose boxes are hidden while aiming. */
    private static final boolean[] skipParts;

    /**
     * Emits one box: normally into the main batch, plus a grown glow shell for opaque boxes that are not tiny when a
     * glow batch is set. In overlay mode only a grown shell in {@link #glowColor} goes to the overlay batch, and tiny
     * boxes are skipped.
     */
    private void emitBox(float x, float y, float z, float sx, float sy, float sz,
                         float rx, float ry, float rz, float r, float g, float b, float a,
                         int u0, int u1, int u2, int u3) {
        if (overlayBatch == null) {
            batch.putVoxel(x, y, z, sx, sy, sz, rx, ry, rz, r, g, b, a, u0, u1, u2, u3);
            // Emissive boxes (alpha 1) and boxes at most 0.04 on any axis get no shell.
            if (glowBatch != null && a < 0.5f && sx > 0.04f && sy > 0.04f && sz > 0.04f) {
                // Doubled because the shell grows on both sides. Example: glowSize 0.01 widens
                // each axis by 0.02.
                float grow = glowSize * 2f;
                glowBatch.putVoxel(x, y, z, sx + grow, sy + grow, sz + grow, rx, ry, rz, glowR, glowG, glowB, 1f, -1, -1, -1, -1);
            }
            return;
        }
        // Skipped only when all three axes are tiny.
        if (sx < 0.05f && sy < 0.05f && sz < 0.05f) return;
        float grow = overlaySpread * 2;
        overlayBatch.putVoxel(x, y, z, sx + grow, sy + grow, sz + grow, rx, ry, rz, glowColor[0], glowColor[1], glowColor[2], overlayAlpha, -1, -1, -1, -1);
    }

    /**
     * partPos and partRot must already hold the posed transform.
     */
    private void drawPart(Rig.Box bx, int[] texIdx, float[] tints, RigPose pa, Vector3f lookAt) {
        float pX = bx.size.x(), pY = bx.size.y(), pZ = bx.size.z();
        if (lookAt != null) {
            float edge = edgeFade(lookAt, pX, pY, pZ, bx.boneIndex == PlayerRig.BONE_CHEST);
            if (edge < 0.05f) return; // fully faded
            pX *= edge;
            pY *= edge;
            pZ *= edge;
        }
        if (bx.boneIndex == PlayerRig.BONE_HEAD && headScale != 1.0f) {
            Vector3f h = pa.worldPositions[PlayerRig.BONE_HEAD];
            partPos.sub(h).mul(headScale).add(h);
            pX *= headScale;
            pY *= headScale;
            pZ *= headScale;
        }
        toEulerAngles(partRot, partAngles);
        if (bx.glow > 0) {
            emitBox(partPos.x, partPos.y, partPos.z, pX, pY, pZ, partAngles[0], partAngles[1], partAngles[2], Game.redOf(bx.color) * bx.glow, Game.greenOf(bx.color) * bx.glow, Game.blueOf(bx.color) * bx.glow, 1f, -1, -1, -1, -1);
            return;
        }
        float scale = bx.shade;
        // Only white boxes that are untextured or mech take the tint.
        float[] ptx = bx.color == 0xFFFFFF && (bx.textures == null || "mech".equals(bx.textures[0])) ? tints : Game.WHITE_TINT;
        float pr = scale * ptx[0] * Game.redOf(bx.color);
        float pg = scale * ptx[1] * Game.greenOf(bx.color);
        float pb = scale * ptx[2] * Game.blueOf(bx.color);
        if (texIdx == null) emitBox(partPos.x, partPos.y, partPos.z, pX, pY, pZ, partAngles[0], partAngles[1], partAngles[2], pr, pg, pb, 0f, -1, -1, -1, -1);
        else emitBox(partPos.x, partPos.y, partPos.z, pX, pY, pZ, partAngles[0], partAngles[1], partAngles[2], pr, pg, pb, 0f, texIdx[0], texIdx[1], texIdx[2], texIdx[3]);
    }

    /** Converts a quaternion to Euler angles (x, y, z) in {@code out}. */
    static void toEulerAngles(Quaternionf q, float[] out) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        float m10 = 2 * (y * z - x * w), m02 = 2 * (x * z + y * w), m00 = 1 - 2 * (x * x + y * y), m01 = 2 * (x * y + z * w), m11 = 1 - 2 * (x * x + z * z);
        // Rounding can push the term slightly past plus or minus 1, which would make asin return
        // NaN.
        float sy = Math.clamp(-m10, -1f, 1f);
        out[1] = (float) Math.asin(sy);
        // Near a y angle of plus or minus 90 degrees, x and z are coupled. All of that rotation
        // goes into x and z is set to 0.
        if (Math.abs(sy) < 0.9999f) {
            out[0] = (float) Math.atan2(-m02, m00);
            out[2] = (float) Math.atan2(m01, m11);
        } else {
            out[0] = (float) Math.atan2(2 * (x * z - y * w), 1 - 2 * (y * y + z * z));
            out[2] = 0f;
        }
    }

    /**
     * Moves {@link #partPos} into the aimed frame and returns the piece's size factor by its distance from
     * {@code lookAt}, scaled by the aim scale.
     */
    private float edgeFade(Vector3f lookAt, float pX, float pY, float pZ, boolean pivot) {
        // Moves partPos into the aimed frame in place, the same transform that produces partOffset
        // for the chest. Callers must not reuse the old partPos afterwards.
        partPos.sub(anchor).mul(aimScale).add(anchor).add(aimOffset);
        float dist = partPos.distance(lookAt) - 0.55f * aimScale * Math.max(pX, Math.max(pY, pZ));
        float limit = pivot ? EDGE_LIMIT_PIVOT : EDGE_LIMIT_ARM;
        // The result is at most aimScale, so the piece also shrinks with the body. Example: limit
        // 0.1 and dist 0.175 give 0.5 * aimScale.
        return aimScale * Math.clamp((dist - limit) / EDGE_FADE_RANGE, 0f, 1f);
    }

    /** Anchor the aimed body is scaled around. */
    private final Vector3f anchor = new Vector3f();

    /**
     * Set by renderPosed while aiming and only read then.
     */
    private float aimScale = 1;
    /** Chest displacement caused by the aim scale and offset. */
    final Vector3f partOffset = new Vector3f();

    static {
        // Resolve texture names to atlas layer indices (up to 4, the last one repeated).
        List<String> texList = Arrays.asList(Names.TEXTURE_NAMES);
        for (int i = 0; i < rig.boxes.length; i++) {
            Rig.Box box = rig.boxes[i];
            if (box.textures != null) {
                partTextureIndices[i] = new int[4];
                for (int l = 0; l < 4; l++) {
                    // Repeats the last name to fill four layers. Example: two names give layers
                    // t0, t1, t1, t1. Unknown names become -1, meaning no layer.
                    int resolved = texList.indexOf(box.textures[Math.min(l, box.textures.length - 1)]);
                    partTextureIndices[i][l] = resolved < 0 ? -1 : resolved;
                }
            }
            int bone = box.boneIndex;
            // Weapon, pump and shield bones, and any box with its own color, are never tinted.
            fixedColorParts[i] = bone == PlayerRig.BONE_WEAPON || bone == PlayerRig.BONE_PUMP || bone == PlayerRig.BONE_SHIELD || box.color != 0xFFFFFF;
            mechParts[i] = box.textures != null && "mech".equals(box.textures[0]);
            mechDarkParts[i] = box.textures != null && "mech_dark".equals(box.textures[0]);
            bulkScaledParts[i] = bone == PlayerRig.BONE_PELVIS || bone == PlayerRig.BONE_SPINE || bone == PlayerRig.BONE_CHEST || bone == PlayerRig.BONE_CLAV_L || bone == PlayerRig.BONE_CLAV_R || bone == PlayerRig.BONE_ARM_L || bone == PlayerRig.BONE_ARM_R || bone == PlayerRig.BONE_FOREARM_L || bone == PlayerRig.BONE_FOREARM_R;
            accentParts[i] = (bone == PlayerRig.BONE_SHIN_L || bone == PlayerRig.BONE_SHIN_R) && "accent".equals(box.tag);
        }
        hiddenParts = new boolean[rig.boxes.length];
        for (int i = 0; i < rig.boxes.length; i++)
            hiddenParts[i] = rig.boxes[i].boneIndex == PlayerRig.BONE_CHEST && rig.boxes[i].offset.z() > 0.15f;
        // Indexed by bone, not by box.
        skipParts = new boolean[rig.bones.length];
        for (int b : new int[]{
                PlayerRig.BONE_HEAD, PlayerRig.BONE_NECK,
                PlayerRig.BONE_ARM_L, PlayerRig.BONE_ARM_R, PlayerRig.BONE_FOREARM_L, PlayerRig.BONE_FOREARM_R,
                PlayerRig.BONE_HAND_L, PlayerRig.BONE_HAND_R,
                PlayerRig.BONE_WEAPON, PlayerRig.BONE_PUMP, PlayerRig.BONE_CLAV_L, PlayerRig.BONE_CLAV_R})
            skipParts[b] = true;
        // Braid bones are hidden while aiming too.
        for (int b : PlayerRig.BONES_BRAID) skipParts[b] = true;
    }

    // The entity pass's full render of the local body under the name it calls ({@link #renderPosed})
    void renderWithTint(Pose pose, Hero hero, float[] tints, int accentColor, boolean shieldActive, float shieldAnim,
                        float waveBoost, float walkTime, Vector3f lookAt, float facing, float aimCharge) {
        renderPosed(pose, hero, tints, accentColor, shieldActive, shieldAnim, waveBoost, walkTime, lookAt, facing, aimCharge);
    }
}
