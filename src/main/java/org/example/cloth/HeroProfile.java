/*
 * Holds one hero's body proportions, clothing colours and trim, and builds that hero's rig on
 * demand. Seven factory methods each fill a fresh profile; allPresets gathers them and findPreset
 * picks one by name. getRig parses a fixed player rig text with the profile's extraRigText
 * appended, and caches the result, so the extra boxes follow the base ones. getExtraBoneCount,
 * getExtraBone and poseExtraBone reach those extra boxes by an index counted from the end of the
 * base part, and poseExtraBone turns one into a world position and rotation taken from a RigPose.
 * isHidden judges any box on its own, without needing a profile.
 */
package org.example.cloth;

import java.util.Locale;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Профиль героя: размеры, пропорции, цвета одежды и дополнительные детали рига поверх базового PlayerRig.
 */
public final class HeroProfile {
    /**
     * Distinct powers of two, so any mix of them can be packed into one int with | and tested with
     * &.
     */
    public static final int FLAG_FIRST = 1;
    public static final int FLAG_SECOND = 2;
    public static final int FLAG_THIRD = 4;

    /** Имя героя; по нему ищет findPreset. */
    public final String name;
    /** Размер в единицах сетки. */
    public int widthUnits = 7, heightUnits = 10;
    /** Рост в метрах. */
    public float heightMeters = 1.0f;
    public float stanceWidth = 1.3f;
    public float armSpan = 0.16f;
    /**
     * Defaults to 0; Hilda, Sigrun, Loki, Skadi and Freyja set 3, while Brokk and Ulf keep 0.
     */
    public int variant;
    /**
     * Flat list read in groups of three; in every preset the first value of each group is mirrored
     * around zero. It stays null until set: Brokk and Ulf supply their own arrays, and the rest
     * use copies of DEFAULT_POINTS.
     */
    public float[] outlinePoints;
    public int hairStrands = 2;
    public boolean hasMane;
    /**
     * Ulf is the only preset that replaces this, and it uses NaN; code reading it must test with
     * Float.isNaN, because NaN never compares equal, not even to itself.
     */
    public float hairFringe = 0.06f;
    /**
     * Starts as NaN, but every preset overwrites it with a number between 0.10 and 0.45, so a NaN
     * here means a profile not built by the factories.
     */
    public float shoulderRoll = Float.NaN;
    public float weightKg = 1.0f;
    public float armReach = 0.7f;
    public float shinReach = 0.3f;
    public float handSize = 0.3f;
    public float footSize = 0.6f;
    public float capeLength = 0.3f;
    public float hairSway = 20.0f;
    public float beltWidth = 1.0f;
    public float eyeSize = 0.5f;
    public float noseSize = 0.3f;
    public float jawWidth = 1.2f;
    public float chestWidth = 1.0f;
    public float hipWidth = 1.0f;
    public float lineWidth = 0.03f;
    public float ornamentScale = 0.3f;

    /** Материал одежды. */
    public Fabric fabric = Fabric.WOOL;

    /** Основной цвет одежды — 0xRRGGBB. */
    public int clothColor = 0xC0392B;
    /** Цвет кожи. */
    public int skinColor = 0xE8DCC0;
    /** Цвет волос. */
    public int hairColor = 0xE8B830;

    /** Отделка одежды. */
    public Trim trimStyle = Trim.NONE;

    /**
     * Default 0.08, which Ulf and Skadi keep; Sigrun (0.13) and Freyja (0.11) go widest, and Brokk
     * and Loki narrowest (0.05).
     */
    public float trimWidth = 0.08f;

    /**
     * Zero unless assigned; Sigrun is the only preset that sets it (0.35).
     */
    public float shoulderDrop;

    /**
     * Default 3; only Loki (2) and Skadi (1) lower it.
     */
    public int ornamentCount = 3;

    /**
     * Zero unless assigned; only Ulf (0.07) and Loki (0.11) give a value.
     */
    public float bellySize;
    /**
     * Zero by default, but every preset assigns it, with values from 0.03 (Loki) to 0.085 (Brokk).
     */
    public float beltHeight;

    /**
     * Packed as a 0xRRGGBB int, the same way as the clothing, skin and hair colours.
     */
    public int accessoryColor = 0x8A7A66;
    /**
     * Kept separate from trimStyle; it defaults to FUR, and Hilda, Sigrun, Loki and Freyja replace
     * it.
     */
    public Trim accentTrimStyle = Trim.FUR;
    public float trimDensity = 0.35f;

    /** Дополнительные строки рига героя; без них риг не строится. */
    public String extraRigText;

    /**
     * Parsed once by getRig and then reused; nothing clears it, so changing extraRigText after the
     * first successful getRig call leaves the rig as it was.
     */
    private Rig cachedRig;
    /** Число боксов базового PlayerRig. */
    private int baseBoneCount;

    /**
     * Only name is fixed; every other field starts at its default and is public, so the factories
     * assign them directly after construction.
     */
    public HeroProfile(String name) {
        this.name = name;
    }

    /**
     * Synchronized on the profile, so concurrent first calls parse the text once and all see the
     * same Rig and the same baseBoneCount.
     */
    public synchronized Rig getRig() {
        // Returns null without caching anything when no extra text is set, so a later assignment
        // to extraRigText still takes effect on the next call.
        if (extraRigText == null) return null;
        if (cachedRig == null) {
            // The base text lists bones first (name, parent and three coordinates, with '-' as the
            // root's parent), then boxes attached to bones, then markers. extraRigText is
            // concatenated last, after a blank line, so its lines follow every base line.
            cachedRig = Rig.parse("rig player\n" +
                    "# ---------------------------------------------------------------- skeleton (rest pose: standing straight, arms down)\n" +
                    "bone root - 0 0 0\n" +
                    "bone pelvis root 0 0.95 0\n" +
                    "bone spine pelvis 0 0.12 0\n" +
                    "bone chest spine 0 0.22 0\n" +
                    "bone neck chest 0 0.3 0\n" +
                    "bone head neck 0 0.06 0\n" +
                    "sym bone clav_l chest -0.2 0.19 0\n" +
                    "sym bone arm_l clav_l -0.16 0 0\n" +
                    "sym bone forearm_l arm_l 0 -0.3 0\n" +
                    "sym bone hand_l forearm_l 0 -0.32 0\n" +
                    "sym bone thigh_l pelvis -0.15 0 0\n" +
                    "sym bone shin_l thigh_l 0 -0.46 0\n" +
                    "sym bone foot_l shin_l 0 -0.46 0\n" +
                    "sym bone toe_l foot_l 0 -0.095 -0.14\n" +
                    "bone cape0 chest 0 0.3 0.41\n" +
                    "bone cape1 cape0 0 -0.3 0\n" +
                    "bone cape2 cape1 0 -0.3 0\n" +
                    "bone cape3 cape2 0 -0.3 0\n" +
                    "bone braid0 head 0 0.1 0.17\n" +
                    "bone braid1 braid0 0 -0.13 0\n" +
                    "bone braid2 braid1 0 -0.13 0\n" +
                    "bone braid3 braid2 0 -0.12 0\n" +
                    "sym bone strap0_l pelvis -0.12 -0.02 -0.17\n" +
                    "sym bone strap1_l strap0_l 0 -0.14 0\n" +
                    "sym bone strap2_l strap1_l 0 -0.14 0\n" +
                    "bone weapon root 0 0 0\n" +
                    "bone pump weapon 0 0.02 -0.38\n" +
                    "bone shield root 0 0 0\n" +
                    "\n" +
                    "# ---------------------------------------------------------------- pelvis and torso\n" +
                    "box pelvis 0 0.04 0 0.46 0.22 0.3 tex=mech_dark name=pelvis\n" +
                    "box pelvis 0 0.06 -0.155 0.16 0.05 0.02 glow=0.9 tag=accent\n" +
                    "box pelvis 0.25 -0.02 0.05 0.1 0.15 0.17 tex=cloth rgb=8a5a3a name=pouch\n" +
                    "box spine 0 0.08 0 0.32 0.2 0.24 tex=mech_dark name=waist\n" +
                    "box chest 0 0.1 0 0.62 0.48 0.38 tex=mech name=chest\n" +
                    "box chest 0 0.15 -0.2 0.5 0.27 0.06 tex=mech shade=1.12\n" +
                    "box chest 0 0.14 -0.235 0.17 0.17 0.02 tex=steel shade=0.8\n" +
                    "box chest 0 0.14 -0.245 0.12 0.12 0.02 rgb=ffa848 glow=1 tag=core\n" +
                    "box chest 0 0 -0.2 0.36 0.03 0.04 tex=mech_dark\n" +
                    "box chest 0 -0.055 -0.2 0.3 0.03 0.04 tex=mech_dark\n" +
                    "box chest 0 -0.11 -0.2 0.24 0.03 0.04 tex=mech_dark\n" +
                    "box chest 0 0.12 0.28 0.5 0.44 0.2 tex=gun name=backpack\n" +
                    "box chest 0 0.3 0.36 0.4 0.08 0.1 tex=mech\n" +
                    "sym box chest -0.15 -0.13 0.32 0.14 0.14 0.14 tex=gun shade=0.8 name=nozzle_l\n" +
                    "box chest -0.18 0.57 0.28 0.025 0.42 0.025 tex=steel fp=0 name=antenna\n" +
                    "box chest -0.18 0.8 0.28 0.04 0.04 0.04 rgb=ff4040 glow=1 tag=blink fp=0\n" +
                    "sym box clav_l -0.18 0.056 0 0.3 0.22 0.36 rot=0,7,0 tex=mech shade=1.05 name=pauldron_l\n" +
                    "sym box clav_l -0.23 -0.064 0 0.26 0.1 0.32 rot=0,8.6,0 tex=mech_dark\n" +
                    "sym box clav_l -0.34 0.076 0 0.02 0.05 0.2 glow=0.7 tag=accent name=pauldronlight_l\n" +
                    "box neck 0 0.04 0.01 0.16 0.12 0.16 tex=mech_dark fp=0\n" +
                    "\n" +
                    "# ---------------------------------------------------------------- head\n" +
                    "box head 0 0.14 0 0.32 0.32 0.34 tex=mech shade=1.05 fp=0 name=head\n" +
                    "box head 0 0.17 -0.17 0.25 0.06 0.02 rgb=ffc040 glow=1.1 tag=visor fp=0\n" +
                    "box head 0 0.04 -0.14 0.2 0.08 0.08 tex=mech_dark fp=0\n" +
                    "sym box head -0.18 0.14 0 0.06 0.18 0.2 tex=mech_dark fp=0\n" +
                    "box head 0 0.3 0.03 0.06 0.04 0.3 tex=mech shade=1.15 fp=0 name=crest\n" +
                    "\n" +
                    "# ---------------------------------------------------------------- arms\n" +
                    "sym box arm_l 0 -0.15 0 0.15 0.3 0.15 tex=mech_dark fp=0 name=upperarm_l\n" +
                    "sym box forearm_l 0 -0.16 0 0.17 0.32 0.17 tex=mech fp=0 name=forearm_l\n" +
                    "sym box forearm_l 0 0 0 0.16 0.16 0.16 tex=mech_dark shade=0.9 fp=0\n" +
                    "sym box hand_l 0 -0.05 0 0.14 0.14 0.15 tex=mech_dark fp=0 name=hand_l\n" +
                    "\n" +
                    "# ---------------------------------------------------------------- legs\n" +
                    "sym box thigh_l 0 -0.23 0 0.2 0.46 0.2 tex=mech name=thigh_l\n" +
                    "sym box thigh_l -0.08 -0.08 -0.02 0.08 0.28 0.3 tex=mech shade=0.95\n" +
                    "sym box shin_l 0 -0.23 0 0.19 0.46 0.19 tex=mech_dark name=shin_l\n" +
                    "sym box shin_l 0 -0.207 -0.07 0.17 0.3 0.06 tex=mech shade=1.05\n" +
                    "sym box shin_l 0 -0.25 0.11 0.045 0.34 0.045 tex=steel\n" +
                    "sym box shin_l 0 0 0 0.22 0.2 0.22 tex=mech_dark name=knee_l\n" +
                    "sym box shin_l 0 0.02 -0.11 0.16 0.18 0.06 rot=-11.5,0,0 tex=mech shade=1.1 name=kneeplate_l\n" +
                    "sym box shin_l 0 0.05 -0.14 0.05 0.05 0.03 glow=0.8 tag=accent name=kneelight_l\n" +
                    "sym box foot_l 0 -0.03 -0.03 0.24 0.13 0.34 tex=mech_dark name=boot_l\n" +
                    "sym box foot_l 0 -0.01 0.13 0.1 0.1 0.08 tex=gun\n" +
                    "sym box toe_l 0 0.095 -0.09 0.22 0.1 0.16 rot=-20,0,0 tex=mech shade=1.05 name=toe_l\n" +
                    "\n" +
                    "# ---------------------------------------------------------------- cloth: cape, braid, belt straps\n" +
                    "box cape0 0 -0.15 0 0.5 0.31 0.03 tex=cloth rgb=c0392b name=cape0\n" +
                    "box cape1 0 -0.15 0 0.54 0.31 0.03 tex=cloth rgb=c0392b name=cape1\n" +
                    "box cape2 0 -0.15 0 0.58 0.31 0.03 tex=cloth rgb=b03327 name=cape2\n" +
                    "box braid0 0 -0.065 0 0.075 0.14 0.075 tex=cloth rgb=e0b050 fp=0\n" +
                    "box braid1 0 -0.065 0 0.07 0.14 0.07 tex=cloth rgb=d8a848 fp=0\n" +
                    "box braid2 0 -0.06 0 0.06 0.13 0.06 tex=cloth rgb=d0a040 fp=0\n" +
                    "box braid2 0 -0.125 0 0.08 0.04 0.08 tex=brass fp=0\n" +
                    "sym box strap0_l 0 -0.07 0 0.07 0.15 0.02 tex=cloth rgb=6b4a2e\n" +
                    "sym box strap0_l 0 0 -0.01 0.08 0.05 0.03 tex=brass\n" +
                    "sym box strap1_l 0 -0.07 0 0.07 0.15 0.02 tex=cloth rgb=6b4a2e\n" +
                    "\n" +
                    "# ---------------------------------------------------------------- weapons (origin = main grip, -Z = muzzle)\n" +
                    "box weapon 0 0.07 -0.2 0.1 0.13 0.62 tex=gun variant=rifle name=rifle\n" +
                    "box weapon 0 0.09 -0.6 0.05 0.05 0.22 tex=steel variant=rifle\n" +
                    "box weapon 0 0.05 0.19 0.08 0.11 0.22 tex=gun variant=rifle\n" +
                    "box weapon 0 -0.05 0.01 0.06 0.13 0.07 rot=-15,0,0 tex=gun variant=rifle\n" +
                    "box weapon 0 -0.03 -0.24 0.06 0.13 0.08 tex=gun variant=rifle\n" +
                    "box weapon 0 0.145 -0.22 0.035 0.02 0.36 glow=1 tag=accent variant=rifle\n" +
                    "marker rifle.support weapon 0 0.01 -0.38\n" +
                    "marker rifle.muzzle weapon 0 0.09 -0.72\n" +
                    "\n" +
                    "box weapon 0 0.07 -0.14 0.13 0.15 0.48 tex=gun variant=scattergun name=scattergun\n" +
                    "sym box weapon -0.032 0.1 -0.5 0.055 0.055 0.34 tex=steel variant=scattergun\n" +
                    "box weapon 0 -0.05 0.01 0.07 0.13 0.08 rot=-15,0,0 tex=wood variant=scattergun\n" +
                    "box weapon 0 0.04 0.17 0.09 0.12 0.2 tex=wood variant=scattergun\n" +
                    "box weapon 0 0.155 -0.2 0.03 0.02 0.3 glow=1 tag=accent variant=scattergun\n" +
                    "box pump 0 0 0 0.09 0.08 0.2 tex=wood variant=scattergun name=pump\n" +
                    "marker scattergun.support pump 0 -0.03 0\n" +
                    "marker scattergun.muzzle weapon 0 0.1 -0.68\n" +
                    "\n" +
                    "box weapon 0 0.16 -0.05 0.2 0.2 1 tex=gun variant=rocket name=rocket\n" +
                    "box weapon 0 0.16 -0.55 0.25 0.25 0.07 tex=steel variant=rocket\n" +
                    "box weapon 0 0.16 0.45 0.25 0.25 0.07 tex=steel variant=rocket\n" +
                    "box weapon -0.14 0.23 -0.22 0.04 0.09 0.12 tex=steel variant=rocket\n" +
                    "box weapon 0 -0.02 0.02 0.07 0.14 0.08 tex=gun variant=rocket\n" +
                    "box weapon 0 -0.03 -0.34 0.07 0.13 0.07 tex=gun variant=rocket\n" +
                    "box weapon 0 0.16 -0.53 0.12 0.12 0.06 glow=1 tag=accent variant=rocket\n" +
                    "marker rocket.support weapon 0 0 -0.34\n" +
                    "marker rocket.muzzle weapon 0 0.16 -0.6\n" +
                    "\n" +
                    "box weapon 0 0.04 -0.33 0.07 0.07 1.3 tex=wood variant=sniper name=sniper\n" +
                    "box weapon 0 0.04 -1.07 0.1 0.035 0.24 tex=steel variant=sniper\n" +
                    "box weapon 0 0.04 -0.95 0.13 0.05 0.05 tex=gold variant=sniper\n" +
                    "box weapon 0 0.1 -0.2 0.04 0.04 0.26 glow=1 tag=accent variant=sniper\n" +
                    "box weapon 0 0.04 0.33 0.09 0.09 0.08 tex=gold variant=sniper\n" +
                    "box weapon 0 -0.04 0.02 0.06 0.12 0.07 rot=-15,0,0 tex=gun variant=sniper\n" +
                    "marker sniper.support weapon 0 0.02 -0.45\n" +
                    "marker sniper.muzzle weapon 0 0.04 -1.2\n" +
                    "\n" +
                    "box weapon 0 0.02 -0.1 0.13 0.14 0.3 tex=gun variant=hook name=hook\n" +
                    "box weapon 0 0.02 -0.28 0.17 0.06 0.07 tex=steel variant=hook\n" +
                    "sym box weapon -0.06 0.02 -0.33 0.03 0.1 0.05 tex=steel variant=hook\n" +
                    "box weapon 0.085 0.03 -0.04 0.05 0.1 0.12 tex=steel variant=hook\n" +
                    "box weapon 0 0.1 -0.12 0.03 0.02 0.18 glow=1 tag=accent variant=hook\n" +
                    "marker hook.support weapon 0 -0.02 -0.05\n" +
                    "marker hook.muzzle weapon 0 0.02 -0.36\n" +
                    "\n" +
                    "box shield 0 0 0 0.8 0.65 0.04 rgb=4dccff glow=1 variant=guard name=shield\n" +
                    "\n" +
                    "# ---------------------------------------------------------------- markers the game needs\n" +
                    "marker eye head 0 0.17 -0.1\n" +
                    "sym marker thruster_l chest -0.15 -0.2 0.32\n" +
                    "sym marker knee_l shin_l 0 0 -0.11\n" +
                    "\n" + extraRigText);
            // The offset for extra boxes is taken from PlayerRig.RIG, not from this text, so the
            // indexing in getExtraBone lines up only while the base part here yields as many boxes
            // as PlayerRig.RIG does.
            baseBoneCount = PlayerRig.RIG.boxes.length;
        }
        // Later calls skip parsing and return the same instance, so any change a caller makes to
        // its boxes is seen by every other caller.
        return cachedRig;
    }

    /**
     * Worked example: with 100 base boxes and 104 parsed boxes this returns 4, and indices 0 to 3
     * then reach boxes 100 to 103.
     */
    public int getExtraBoneCount() {
        Rig r = getRig();
        // Returns 0 rather than failing when the profile has no extra text, so the result is a
        // safe loop bound for getExtraBone.
        return r == null ? 0 : r.boxes.length - baseBoneCount;
    }

    /**
     * Index 0 is the first box parsed from extraRigText. It needs extraRigText set and an index in
     * 0 to getExtraBoneCount()-1: with no text, getRig returns null and the dereference throws
     * NullPointerException, and an index past the end throws ArrayIndexOutOfBoundsException.
     */
    public Rig.Box getExtraBone(int index) {
        return getRig().boxes[baseBoneCount + index];
    }

    /**
     * The pose's worldRotations and worldPositions arrays must have an entry at the box's
     * boneIndex; outPos is overwritten and is not read first.
     */
    public void poseExtraBone(RigPose pose, int index, Vector3f outPos, Quaternionf outRot) {
        Rig.Box b = getExtraBone(index);
        int bone = b.boneIndex;
        // The bone's world rotation rotates the box offset into outPos, and then the bone's world
        // position is added. Example: with an identity rotation, a bone at (0, 1.7, 0) and an
        // offset of (0, 0.2, 0.05), the result is (0, 1.9, 0.05).
        pose.worldRotations[bone].transform(b.offset, outPos).add(pose.worldPositions[bone]);
        // outRot may be null to skip the rotation; otherwise JOML writes boneRotation times
        // boxRotation, the box's orientation in world space, into outRot and leaves the pose's
        // quaternion unchanged.
        if (outRot != null) pose.worldRotations[bone].mul(b.rotationQuat, outRot);
    }

    /** Бокс на кости плаща, антенна или мигалка. */
    public static boolean isHidden(Rig.Box b) {
        // Any box whose bone is one of PlayerRig.BONES_CAPE counts, whatever its name or tag.
        for (int cape : PlayerRig.BONES_CAPE) if (b.boneIndex == cape) return true;
        // In the base text these match the box named antenna and the box tagged blink; equals is
        // called on the literals, so a null name or tag simply fails to match.
        return "antenna".equals(b.name) || "blink".equals(b.tag);
    }

    /** Общий контур по умолчанию для большинства пресетов. */
    static final float[] DEFAULT_POINTS = {
            -0.39f,1.70f,0.15f,-0.30f,1.70f,0.28f,-0.18f,1.69f,0.39f,-0.07f,1.68f,0.43f,
            0.07f,1.68f,0.43f,0.18f,1.69f,0.39f,0.30f,1.70f,0.28f,0.39f,1.70f,0.15f};


    /**
     * Keeps variant 0 and sets no extraRigText, so getRig returns null and getExtraBoneCount
     * returns 0 for this profile; it is the only preset using LEATHER and STITCH.
     */
    public static HeroProfile createBrokk() {
        HeroProfile h = new HeroProfile("Brokk");
        h.widthUnits = 7; h.heightUnits = 8;
        h.heightMeters = 0.72f;
        h.stanceWidth = 1.20f;
        // Its own 24 values in eight groups, narrower at the ends than DEFAULT_POINTS (±0.35
        // against ±0.39).
        h.outlinePoints = new float[]{-0.35f,1.70f,0.17f,-0.28f,1.70f,0.29f,-0.17f,1.69f,0.39f,-0.06f,1.68f,0.43f,
                0.06f,1.68f,0.43f,0.17f,1.69f,0.39f,0.28f,1.70f,0.29f,0.35f,1.70f,0.17f};
        h.hairStrands = 3;
        h.shoulderRoll = 0.10f;
        h.weightKg = 3.4f;
        h.armReach = 0.90f;
        h.shinReach = 0.75f;
        h.handSize = 0.60f; h.footSize = 0.40f;
        h.hairSway = 9f;
        h.capeLength = 0.2f;
        h.beltWidth = 0.45f;
        h.eyeSize = 0.25f; h.noseSize = 0.04f;
        h.jawWidth = 2.8f;
        h.chestWidth = 1.2f;
        h.hipWidth = 1.5f;
        h.lineWidth = 0.035f;
        h.fabric = Fabric.LEATHER;
        h.clothColor = 0x8A4F2A;
        h.skinColor = 0x5E3A22;
        h.trimStyle = Trim.STITCH;
        h.hairColor = 0xD9A441;
        h.trimWidth = 0.05f;
        h.ornamentCount = 3;
        h.beltHeight = 0.085f;
        h.accessoryColor = 0x9C8C78;
        h.accentTrimStyle = Trim.FUR;
        h.trimDensity = 0.30f;
        return h;
    }

    /**
     * One of only two presets with extraRigText, so getRig builds a rig for it.
     */
    public static HeroProfile createHilda() {
        HeroProfile h = new HeroProfile("Hilda");
        h.widthUnits = 10; h.heightUnits = 12;
        h.heightMeters = 1.30f;
        h.stanceWidth = 1.30f;
        h.armSpan = 0.25f;
        h.variant = 3;
        // clone gives each profile its own copy, so editing one profile's outline leaves
        // DEFAULT_POINTS and the other presets unchanged.
        h.outlinePoints = DEFAULT_POINTS.clone();
        h.shoulderRoll = 0.40f;
        h.weightKg = 0.8f;
        h.armReach = 0.70f;
        h.shinReach = 0.35f;
        h.handSize = 0.10f;
        h.footSize = 0.45f;
        h.hairSway = 22f;
        h.capeLength = 1.0f;
        h.beltWidth = 1.2f;
        h.eyeSize = 0.7f;
        h.noseSize = 0.55f;
        h.jawWidth = 1.1f;
        h.hipWidth = 1.7f;
        h.lineWidth = 0.045f;
        h.fabric = Fabric.WOOL;
        h.clothColor = 0x2F7FE0;
        h.skinColor = 0x8FBCF0;
        h.trimStyle = Trim.PLAIN;
        h.hairColor = 0xF0BF3A;
        h.trimWidth = 0.06f;
        h.ornamentCount = 3;
        h.beltHeight = 0.05f;
        h.accessoryColor = 0xF6F4EE;
        h.accentTrimStyle = Trim.FEATHERS;
        h.trimDensity = 0.55f;
        // Both lines are sym boxes on the head bone with rot and rgb attributes; each ends in a
        // newline, as the base lines do, so the parser sees two separate lines after the base rig.
        h.extraRigText = "sym box head -0.2 0.2 0.05 0.03 0.12 0.2 rot=0,0,-25 rgb=f6f4ee name=wing_l\n" +
                "sym box head -0.24 0.29 0.08 0.025 0.1 0.17 rot=0,0,-40 rgb=e8e6de name=wing_tip_l\n";
        return h;
    }

    /**
     * The only preset with hasMane true and a NaN hairFringe. It keeps the default hairColor,
     * trimWidth, ornamentCount and variant, and its weightKg of 3.2 is second only to Brokk's.
     */
    public static HeroProfile createUlf() {
        HeroProfile h = new HeroProfile("Ulf");
        h.widthUnits = 9;
        h.heightUnits = 7;
        h.heightMeters = 0.68f;
        h.stanceWidth = 1.30f;
        h.hasMane = true;
        h.hairFringe = Float.NaN;
        h.shoulderRoll = 0.25f;
        h.hairStrands = 3;
        // 21 values, seven groups of three, including a centre group at 0.00 that the eight-group
        // arrays lack.
        h.outlinePoints = new float[]{-0.42f,1.72f,0.08f,-0.38f,1.72f,0.22f,-0.24f,1.71f,0.36f,0.00f,1.71f,0.44f,
                0.24f,1.71f,0.36f,0.38f,1.72f,0.22f,0.42f,1.72f,0.08f};
        h.weightKg = 3.2f;
        h.armReach = 0.80f;
        h.shinReach = 0.40f;
        h.handSize = 0.40f;
        h.footSize = 0.45f;
        h.hairSway = 10f;
        h.capeLength = 0.2f;
        h.beltWidth = 0.5f;
        h.eyeSize = 0.3f;
        h.noseSize = 0.06f;
        h.jawWidth = 2.0f;
        h.chestWidth = 1.15f;
        h.hipWidth = 1.3f;
        h.lineWidth = 0.04f;
        h.fabric = Fabric.FUR;
        h.clothColor = 0x7A5234;
        h.skinColor = 0x6E4C32;
        h.trimStyle = Trim.NONE;
        h.bellySize = 0.07f;
        h.beltHeight = 0.07f;
        h.accessoryColor = 0x6E4A30;
        h.accentTrimStyle = Trim.FUR;
        h.trimDensity = 0.28f;
        // Read the extra count from getExtraBoneCount, not by counting lines: five of these lines
        // are plain boxes, and three are sym lines whose expansion is decided by Rig.parse.
        h.extraRigText = "box head 0 0.33 0.03 0.38 0.12 0.4 rgb=7a5234 name=bear_skull\n" +
                "box head 0 0.29 -0.21 0.3 0.1 0.1 rgb=7a5234 name=bear_brow\n" +
                "box head 0 0.27 -0.3 0.17 0.11 0.14 rgb=8a6040 name=bear_snout\n" +
                "box head 0 0.3 -0.375 0.08 0.05 0.03 rgb=2a1c14 name=bear_nose\n" +
                "sym box head -0.1 0.28 -0.265 0.04 0.035 0.02 rgb=f2e6c8 name=bear_eye_l\n" +
                "sym box head -0.1 0.2 -0.3 0.03 0.06 0.03 rgb=f2ead6 name=bear_fang_l\n" +
                "sym box head -0.14 0.42 0.06 0.09 0.08 0.06 rgb=6e4a30 name=bear_ear_l\n" +
                "box head 0 0.18 0.2 0.34 0.22 0.08 rot=-12,0,0 rgb=7a5234 name=bear_nape\n";
        return h;
    }

    /**
     * The tallest preset (1.42 m) and the only one with RUNES trim and a shoulderDrop; it has no
     * extraRigText, so it gets no rig.
     */
    public static HeroProfile createSigrun() {
        HeroProfile h = new HeroProfile("Sigrun");
        h.widthUnits = 10; h.heightUnits = 12;
        h.heightMeters = 1.42f;
        h.stanceWidth = 1.20f;
        h.armSpan = 0.25f;
        h.variant = 3;
        h.outlinePoints = DEFAULT_POINTS.clone();
        h.shoulderRoll = 0.40f;
        h.weightKg = 1.3f;
        h.armReach = 0.65f;
        h.shinReach = 0.40f;
        h.handSize = 0.20f;
        h.footSize = 0.60f;
        h.hairSway = 17f;
        h.capeLength = 0.8f;
        h.beltWidth = 0.9f;
        h.eyeSize = 0.5f;
        h.noseSize = 0.30f;
        h.jawWidth = 1.2f;
        h.hipWidth = 1.7f;
        h.lineWidth = 0.045f;
        h.fabric = Fabric.WOOL;
        h.clothColor = 0x6A3FB5;
        h.skinColor = 0x4B2F8F;
        h.trimStyle = Trim.RUNES;
        h.hairColor = 0xF2C649;
        h.trimWidth = 0.13f;
        h.shoulderDrop = 0.35f;
        h.ornamentCount = 3;
        h.beltHeight = 0.035f;
        h.accessoryColor = 0xF2C649;
        h.accentTrimStyle = Trim.PLAIN;
        h.trimDensity = 0.50f;
        return h;
    }

    /**
     * The lightest preset (0.75 kg), the only one in LINEN and the only one with ornamentCount 2;
     * it has no extraRigText.
     */
    public static HeroProfile createLoki() {
        HeroProfile h = new HeroProfile("Loki");
        h.widthUnits = 9; h.heightUnits = 12;
        h.heightMeters = 1.34f;
        h.stanceWidth = 1.45f;
        h.armSpan = 0.22f;
        h.variant = 3;
        h.outlinePoints = DEFAULT_POINTS.clone();
        h.shoulderRoll = 0.45f;
        h.weightKg = 0.75f;
        h.armReach = 0.65f;
        h.shinReach = 0.30f;
        h.handSize = 0.10f;
        h.footSize = 0.50f;
        h.hairSway = 22f;
        h.capeLength = 1.0f;
        h.beltWidth = 1.25f;
        h.eyeSize = 0.75f;
        h.noseSize = 0.6f;
        h.jawWidth = 1.0f;
        h.hipWidth = 1.5f;
        h.lineWidth = 0.045f;
        h.fabric = Fabric.LINEN;
        h.clothColor = 0x27A35A;
        h.skinColor = 0xE8C050;
        h.trimStyle = Trim.PLAIN;
        h.hairColor = 0xF2C649;
        h.trimWidth = 0.05f;
        h.ornamentCount = 2;
        h.bellySize = 0.11f;
        h.beltHeight = 0.03f;
        h.accessoryColor = 0xF2C649;
        h.accentTrimStyle = Trim.PLAIN;
        h.trimDensity = 0.50f;
        return h;
    }

    /**
     * The only preset whose main trimStyle is FUR and the only one with ornamentCount 1; it has no
     * extraRigText.
     */
    public static HeroProfile createSkadi() {
        HeroProfile h = new HeroProfile("Skadi");
        h.widthUnits = 9; h.heightUnits = 10;
        h.heightMeters = 1.05f;
        h.stanceWidth = 1.35f;
        h.armSpan = 0.22f;
        h.variant = 3;
        h.outlinePoints = DEFAULT_POINTS.clone();
        h.shoulderRoll = 0.35f;
        h.weightKg = 1.3f;
        h.armReach = 0.70f;
        h.shinReach = 0.40f;
        h.handSize = 0.20f;
        h.footSize = 0.55f;
        h.hairSway = 18f;
        h.capeLength = 0.7f;
        h.beltWidth = 1.0f;
        h.eyeSize = 0.55f;
        h.noseSize = 0.30f;
        h.jawWidth = 1.3f;
        h.hipWidth = 1.6f;
        h.lineWidth = 0.045f;
        h.fabric = Fabric.WOOL;
        h.clothColor = 0xEEF3F8;
        h.skinColor = 0x9CCFF0;
        h.trimStyle = Trim.FUR;
        h.hairColor = 0xF8FAFF;
        h.trimWidth = 0.08f;
        h.ornamentCount = 1;
        h.beltHeight = 0.08f;
        h.accessoryColor = 0xF6F8FB;
        h.accentTrimStyle = Trim.FUR;
        h.trimDensity = 0.45f;
        return h;
    }

    /**
     * Has the widest stance (1.5) and the only FEATHERS main trim, which it repeats as its accent
     * trim; it has no extraRigText.
     */
    public static HeroProfile createFreyja() {
        HeroProfile h = new HeroProfile("Freyja");
        h.widthUnits = 10; h.heightUnits = 12;
        h.heightMeters = 1.38f;
        h.stanceWidth = 1.5f;
        h.armSpan = 0.25f;
        h.variant = 3;
        h.outlinePoints = DEFAULT_POINTS.clone();
        h.shoulderRoll = 0.42f;
        h.weightKg = 0.9f;
        h.armReach = 0.70f;
        h.shinReach = 0.35f;
        h.handSize = 0.12f;
        h.footSize = 0.50f;
        h.hairSway = 21f;
        h.capeLength = 0.9f;
        h.beltWidth = 1.15f;
        h.eyeSize = 0.65f;
        h.noseSize = 0.45f;
        h.jawWidth = 1.1f;
        h.hipWidth = 1.6f;
        h.lineWidth = 0.045f;
        h.fabric = Fabric.WOOL;
        h.clothColor = 0xC8884A;
        h.skinColor = 0xF6E6C8;
        h.trimStyle = Trim.FEATHERS;
        h.hairColor = 0xF8F0E0;
        h.trimWidth = 0.11f;
        h.ornamentCount = 3;
        h.beltHeight = 0.055f;
        h.accessoryColor = 0xFFF4E0;
        h.accentTrimStyle = Trim.FEATHERS;
        h.trimDensity = 0.50f;
        return h;
    }

    /**
     * Builds fresh instances on every call, so callers may change the returned profiles without
     * affecting later calls; this order is also the order findPreset searches.
     */
    public static HeroProfile[] allPresets() {
        return new HeroProfile[]{ createBrokk(), createHilda(), createUlf(), createSigrun(), createLoki(), createSkadi(), createFreyja() };
    }

    public static HeroProfile findPreset(String name) {
        // Trims only the query and ignores case, so " hilda " finds Hilda, and an unknown name
        // yields null. A null name throws NullPointerException from trim, and all seven presets
        // are constructed for every lookup.
        for (HeroProfile p : allPresets()) if (p.name.equalsIgnoreCase(name.trim())) return p;
        return null;
    }

    @Override
    public String toString() {
        // Locale.ROOT fixes the decimal point as '.', so Brokk prints as "Brokk (7x8, 0.72 m, 3.4
        // kg)" whatever the default locale.
        return String.format(Locale.ROOT, "%s (%dx%d, %.2f m, %.1f kg)", name, widthUnits, heightUnits, heightMeters, weightKg);
    }

    /**
     * Brokk is the only preset in LEATHER, Ulf in FUR and Loki in LINEN; the other four keep WOOL,
     * which is also the field default.
     */
    public enum Fabric {
        WOOL, LINEN, LEATHER, FUR
    }

    /**
     * Serves both trimStyle, which defaults to NONE, and accentTrimStyle, which defaults to FUR;
     * each preset picks from the same six constants for both.
     */
    public enum Trim {
        NONE, PLAIN, STITCH, RUNES, FEATHERS, FUR
    }
}
