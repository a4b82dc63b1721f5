/*
 * Defines the seven playable heroes as enum constants, each carrying combat modifiers, a dash
 * count, two tint arrays, a collider scale, a color, an ultimate type and rig text for extra
 * boxes. Menu strings come from Localization keys built from the constant name. Unlock values come
 * from HeroManager or Progression, depending on whether the ordinal lies past
 * Progression.characterNames. getExtra lazily joins a built-in player rig text with the hero's own
 * lines, parses the result once and resolves texture layers per box; getLayers and buildMesh both
 * go through it first. The lazy fields are filled inside synchronized methods, so each constant
 * parses its rig and builds its cape at most once.
 */
package org.example.hud;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.cloth.ClothColliders;
import org.example.cloth.HeroProfile;
import org.example.cloth.PlayerRig;
import org.example.cloth.Rig;
import org.example.game.Progression;
import org.example.render.Names;

/** Playable heroes: combat modifiers, tints, ultimate and the extra rig boxes each one adds to the shared player rig. */
enum Hero {
    /**
     * Arguments follow the constructor order: ult, damageTaken, speed, blastTaken, dashes, tint,
     * tintDark, bulk, color, then the extra rig lines. BROKK has the lowest damageTaken (0.80) and
     * blastTaken (0.70) and the highest bulk (1.12), so buildMesh starts from
     * createHumanoid(1.12). It is ordinal 0 and is also what fromIndex returns for any
     * out-of-range index.
     */
    BROKK    (UltimateController.UltimateType.TITAN,      0.80f, 0.92f, 0.70f, 2, new float[]{1.06f, 0.94f, 1.26f}, new float[]{1.48f, 1.14f, 0.88f}, 1.12f, 0xD98A3A,
        "box head 0 -0.02 -0.19 0.3 0.16 0.08 rgb=d8662a name=beard\n" +
        "box head 0 -0.14 -0.18 0.22 0.14 0.07 rgb=c85a22\n" +
        "box head 0 -0.24 -0.16 0.1 0.1 0.06 rgb=c05020\n" +
        "box head 0 -0.3 -0.15 0.06 0.04 0.07 tex=brass\n" +
        "box head 0 0.08 -0.2 0.2 0.04 0.05 rgb=e07a36 name=moustache\n" +
        "sym box head -0.2 0.26 0 0.07 0.07 0.07 rgb=f0e6cc name=horn0_l\n" +
        "sym box head -0.26 0.33 0 0.06 0.08 0.06 rot=0,0,-25 rgb=eee2c4 name=horn1_l\n" +
        "sym box head -0.3 0.42 0 0.045 0.1 0.045 rot=0,0,-10 rgb=e6d8b8 name=horn2_l\n" +
        "box pelvis 0 -0.14 -0.17 0.36 0.34 0.03 tex=cloth rgb=6e4428 name=apron\n" +
        "box chest 0 -0.12 -0.21 0.4 0.12 0.03 tex=cloth rgb=6e4428\n" +
        "sym box forearm_l 0 -0.22 0 0.2 0.12 0.2 tex=brass name=bracer_l\n"),
    /**
     * HILDA is the only constant with 3 dashes; every other hero has 2. It is ordinal 1 but sits
     * first in DISPLAY and is DEFAULT. Its damageTaken of 1.18 is the highest of all heroes.
     */
    HILDA    (UltimateController.UltimateType.ORBITAL,    1.18f, 1.08f, 1.00f, 3, new float[]{1.20f, 1.45f, 2.90f}, new float[]{0.89f, 1.43f, 2.45f}, 0.90f, 0x48A8FF,
        "box chest 0 0.12 -0.235 0.46 0.05 0.03 tex=gold name=breast_trim\n" +
        "sym box clav_l -0.22 0.17 0 0.24 0.03 0.34 rot=0,7,0 tex=gold\n" +
        "box head 0 0.3 -0.02 0.3 0.04 0.3 tex=gold name=circlet\n" +
        "sym box thigh_l 0 -0.36 -0.02 0.24 0.18 0.24 tex=cloth rgb=eef0f6 name=skirt_l\n"),
    /**
     * ULF keeps damageTaken, speed and blastTaken at exactly 1.00. SIGRUN below has the same three
     * values, so the two differ here only in ult, tints, bulk, color and rig lines.
     */
    ULF      (UltimateController.UltimateType.OVERDRIVE,  1.00f, 1.00f, 1.00f, 2, new float[]{0.99f, 0.53f, 0.68f}, new float[]{1.48f, 0.93f, 0.61f}, 1.05f, 0xFF6A2A,
        "sym box forearm_l 0 -0.16 0 0.21 0.24 0.21 tex=cloth rgb=6e4a30 name=fur_bracer_l\n" +
        "sym box shin_l 0 -0.08 0 0.24 0.16 0.24 tex=cloth rgb=6e4a30 name=fur_boot_l\n" +
        "box pelvis 0 0.08 -0.16 0.5 0.07 0.04 tex=cloth rgb=4a3020 name=belt\n" +
        "box pelvis 0 0.08 -0.19 0.12 0.1 0.03 tex=steel name=buckle\n" +
        "box chest 0 0.18 -0.22 0.08 0.08 0.03 rgb=f2ead6 name=claw\n"),
    /**
     * Every rig line ends in "\n". The last line of one hero's text therefore never runs into
     * anything appended after it in getExtra.
     */
    SIGRUN   (UltimateController.UltimateType.SINGULARITY,1.00f, 1.00f, 1.00f, 2, new float[]{0.80f, 0.70f, 3.40f}, new float[]{0.59f, 1.57f, 1.50f}, 0.95f, 0x9A6AFF,
        "box head 0 0.3 -0.03 0.34 0.035 0.34 tex=gold name=circlet\n" +
        "box head 0 0.33 -0.18 0.07 0.07 0.02 rgb=6af0ff glow=1.2 name=rune_gem\n" +
        "box chest 0 -0.02 -0.225 0.07 0.07 0.02 rgb=6af0ff glow=0.9 name=rune0\n" +
        "sym box chest -0.12 0.04 -0.225 0.05 0.05 0.02 rgb=b48aff glow=0.8\n" +
        "sym box pelvis -0.13 -0.16 -0.1 0.2 0.3 0.26 tex=cloth rgb=4a2c80 name=robe_l\n" +
        "box pelvis 0 -0.16 -0.15 0.2 0.3 0.03 tex=cloth rgb=2aa39a name=robe_front\n"),
    /**
     * LOKI's dagger_l boxes sit on the pelvis at x -0.29. In addOutlinePart that gives 0.29 +
     * 0.035 * 0.5 = 0.3075 > 0.28, so they count as broad pelvis boxes and pass even though their
     * z extent stays below 0.05.
     */
    LOKI     (UltimateController.UltimateType.MIRAGE,     1.10f, 1.06f, 1.00f, 2, new float[]{0.26f, 0.85f, 0.75f}, new float[]{3.20f, 2.40f, 0.90f}, 0.88f, 0x3EE07A,
        "sym box head -0.14 0.33 0.02 0.08 0.14 0.08 rot=12,0,16 rgb=e8b840 shade=1.05 name=horn0_l\n" +
        "sym box head -0.18 0.44 0.07 0.065 0.14 0.065 rot=32,0,24 rgb=eec450 name=horn1_l\n" +
        "sym box head -0.21 0.53 0.15 0.05 0.12 0.05 rot=52,0,30 rgb=f4d060 name=horn2_l\n" +
        "sym box head -0.225 0.58 0.22 0.05 0.05 0.05 rgb=6affa0 glow=1.2 name=horntip_l\n" +
        "box head 0 0.17 -0.177 0.27 0.05 0.02 rgb=6affa0 glow=1.3 name=eyes\n" +
        "sym box chest -0.2 0.38 0.02 0.07 0.2 0.32 rot=0,0,14 rgb=2e9a58 name=collar_l\n" +
        "sym box pelvis -0.29 -0.08 -0.02 0.035 0.32 0.07 rot=0,0,-9 tex=steel name=dagger_l\n" +
        "sym box pelvis -0.285 0.1 -0.02 0.1 0.035 0.08 tex=gold name=hilt_l\n" +
        "box chest 0 0.14 -0.25 0.09 0.09 0.02 rgb=6affa0 glow=1 name=serpent_eye\n" +
        "box pelvis 0 0.1 -0.16 0.5 0.06 0.04 tex=gold name=belt\n" +
        "box pelvis 0 -0.15 -0.165 0.22 0.3 0.03 tex=cloth rgb=1e6b3e name=tabard\n" +
        "box pelvis 0 -0.29 -0.17 0.22 0.03 0.03 tex=gold name=tabard_hem\n" +
        "sym box forearm_l 0 -0.24 0 0.19 0.08 0.19 tex=gold name=bracer_l\n"),
    /**
     * SKADI's quiver lies at pelvis x 0.27 with width 0.1, giving 0.27 + 0.05 = 0.32 > 0.28, so
     * addOutlinePart keeps it. The hood_back box reaches z 0.19 + 0.035 = 0.225, which is at least
     * 0.05, so it is kept as well.
     */
    SKADI    (UltimateController.UltimateType.BLIZZARD,   1.00f, 1.02f, 1.00f, 2, new float[]{1.33f, 1.86f, 4.30f}, new float[]{0.80f, 1.22f, 2.25f}, 0.94f, 0x6AD8FF,
        "box head 0 0.31 0.02 0.37 0.08 0.39 tex=cloth rgb=f2f5f8 name=hood_top\n" +
        "box head 0 0.17 0.19 0.37 0.29 0.07 tex=cloth rgb=e6ecf2 name=hood_back\n" +
        "sym box head -0.195 0.17 0 0.05 0.3 0.37 tex=cloth rgb=ecf1f6 name=hood_l\n" +
        "box head 0 0.41 -0.1 0.05 0.15 0.05 rgb=bff4ff glow=1.1 name=ice_crown\n" +
        "sym box head -0.1 0.38 -0.12 0.04 0.11 0.04 rot=0,0,-20 rgb=9ae8ff glow=1 name=ice_crown_l\n" +
        "sym box shin_l 0 -0.1 0 0.25 0.22 0.25 tex=cloth rgb=f2f4f6 name=fur_boot_l\n" +
        "sym box forearm_l 0 -0.19 0 0.2 0.14 0.2 tex=cloth rgb=eef2f6 name=fur_cuff_l\n" +
        "box pelvis 0.27 -0.08 0.07 0.1 0.36 0.1 rot=0,0,-10 tex=cloth rgb=5a7a9a name=quiver\n" +
        "box pelvis 0.3 0.11 0.07 0.08 0.07 0.08 rgb=f6faff name=fletch\n" +
        "box chest 0 0.14 -0.25 0.1 0.1 0.02 rgb=bff4ff glow=1 name=frost_rune\n" +
        "box head 0 0.17 -0.177 0.27 0.05 0.02 rgb=bff4ff glow=1.2 name=eyes\n" +
        "sym box clav_l -0.19 0.2 0 0.32 0.09 0.4 rot=0,7,0 tex=cloth rgb=f4f6f8 name=fur_mantle_l\n" +
        "box pelvis 0 0.09 -0.16 0.5 0.06 0.04 tex=cloth rgb=3a5a7a name=belt\n" +
        "box pelvis 0 0.09 -0.19 0.1 0.08 0.03 rgb=bff4ff glow=0.9 name=buckle\n"),
    /**
     * FREYJA keeps all three combat values at or below 1 (0.95, 0.97, 0.90). It is the last
     * constant in both declaration order and DISPLAY.
     */
    FREYJA   (UltimateController.UltimateType.FOLKVANGR,  0.95f, 0.97f, 0.90f, 2, new float[]{1.40f, 1.20f, 1.25f}, new float[]{2.30f, 1.40f, 0.90f}, 1.00f, 0xFFC85A,
        "box head 0 0.3 -0.02 0.34 0.04 0.34 tex=gold name=crown\n" +
        "sym box head -0.13 0.39 -0.06 0.03 0.15 0.1 rot=0,0,-18 rgb=f8f0e0 name=feather0_l\n" +
        "sym box head -0.19 0.37 0.02 0.03 0.14 0.11 rot=0,0,-38 rgb=d8a070 name=feather1_l\n" +
        "sym box head -0.23 0.33 0.1 0.03 0.12 0.1 rot=0,0,-58 rgb=b87848 name=feather2_l\n" +
        "box chest 0 0.28 -0.225 0.32 0.04 0.04 tex=gold name=necklace\n" +
        "box chest 0 0.2 -0.25 0.11 0.11 0.03 rgb=ffb040 glow=1.4 name=brisingamen\n" +
        "sym box thigh_l 0 -0.3 -0.02 0.25 0.28 0.25 tex=cloth rgb=f6e8d2 name=skirt_l\n" +
        "box pelvis 0 -0.1 -0.165 0.3 0.28 0.03 tex=cloth rgb=c85a78 name=sash\n" +
        "sym box clav_l -0.24 0.2 0 0.26 0.04 0.34 rot=0,8,0 rgb=f4e4c8 name=feather_pauldron_l\n" +
        "sym box forearm_l 0 -0.22 0 0.19 0.1 0.19 tex=gold name=bracer_l\n" +
        "box pelvis 0 0.1 -0.16 0.5 0.05 0.04 tex=gold name=girdle\n");
    // Display/pick order.
    static final Hero[] ALL = values();
    /**
     * DISPLAY differs from ALL, which follows declaration order: HILDA and BROKK swap, so HILDA is
     * slot 0 and BROKK slot 1. indexInDisplay, cycle and slot use this array, while fromIndex uses
     * ALL. With floorMod the index wraps both ways: FREYJA.cycle(1) gives floorMod(6 + 1, 7) = 0,
     * which is HILDA, and HILDA.cycle(-1) gives floorMod(-1, 7) = 6, which is FREYJA. A constant
     * missing from this array would report slot 0.
     */
    static final Hero[] DISPLAY = {HILDA, BROKK, ULF, SIGRUN, LOKI, SKADI, FREYJA};
    /**
     * HILDA also sits at DISPLAY[0]. fromIndex does not fall back to this value; it falls back to
     * BROKK.
     */
    static final Hero DEFAULT = HILDA;

    /**
     * Set per constant from the first constructor argument; nothing in this enum reads it beyond
     * storing it.
     */
    final UltimateController.UltimateType ult;
    /**
     * Ranges from 0.80 (BROKK) to 1.18 (HILDA) across the constants.
     */
    final float damageTaken;
    /**
     * Ranges from 0.92 (BROKK) to 1.08 (HILDA) across the constants.
     */
    final float speed;
    /**
     * Ranges from 0.70 (BROKK) to 1.00; only BROKK and FREYJA go below 1.
     */
    final float blastTaken;
    /**
     * Either 2 or 3 in the shown constants; only HILDA has 3.
     */
    final int dashes;
    /** Rig tint multipliers. */
    final float[] tint;
    /**
     * A three-element array like tint, given per constant as a separate literal.
     */
    final float[] tintDark;
    /**
     * Passed directly as the scale to ClothColliders.createHumanoid in buildMesh; values run from
     * 0.88 (LOKI) to 1.12 (BROKK).
     */
    final float bulk;
    /**
     * An int color literal per constant; no method in this enum reads it.
     */
    final int color;
    /**
     * Appended after the built-in player rig text in getExtra, so its boxes come after all the
     * shared ones in the parsed rig.
     */
    private final String extraText;
    /**
     * Null until the first getExtra call; it is read and written only inside that synchronized
     * method.
     */
    private Rig extra;        // lazy
    /**
     * Filled in the same getExtra call as extra, with one row per parsed box. A row stays null for
     * a box that has no textures.
     */
    private int[][] layers;   // lazy: per-box texture layer index for each of the 4 slots
    /**
     * Null until the first getCape call, which stores the result of getBaseRig.
     */
    private HeroProfile cape;      // lazy

    /**
     * The parameter order must match every constant's argument list above, because several
     * neighbouring parameters share the float type and a swap would still compile.
     */
    Hero(UltimateController.UltimateType ult, float damageTaken, float speed, float blastTaken, int dashes, float[] tint, float[] tintDark, float bulk, int color, String extraText) {
        this.tintDark = tintDark;
        this.ult = ult;
        this.damageTaken = damageTaken;
        this.speed = speed;
        this.blastTaken = blastTaken;
        this.dashes = dashes;
        this.tint = tint;
        this.bulk = bulk;
        this.color = color;
        this.extraText = extraText;
    }

    /** Index within {@link #DISPLAY}; 0 if not found. */
    int indexInDisplay() { for (int i = 0; i < DISPLAY.length; i++) if (DISPLAY[i] == this) return i; return 0; }

    /** Hero {@code dir} steps away in DISPLAY order, wrapping around. */
    Hero cycle(int dir) { return DISPLAY[Math.floorMod(indexInDisplay() + dir, DISPLAY.length)]; }

    /** Hero for an ordinal index; out-of-range indices fall back to Brokk. */
    static Hero fromIndex(int i) { return i >= 0 && i < ALL.length ? ALL[i] : BROKK; }

    // ---- display strings, looked up by the "hero.<name>" key -------------
    String getKey() { return "hero." + name().toLowerCase(Locale.ROOT); }
    /**
     * For BROKK, getKey gives "hero.brokk", so this looks up "hero.brokk.name". Locale.ROOT keeps
     * the lower-casing independent of the default locale.
     */
    String getName()    { return Localization.translate(getKey() + ".name"); }
    /**
     * Same key scheme with the ".role" suffix.
     */
    String getRole()    { return Localization.translate(getKey() + ".role"); }
    /**
     * Same key scheme with the ".stats" suffix; description() returns this.
     */
    String getStats()   { return Localization.translate(getKey() + ".stats"); }
    /**
     * Same key scheme with the ".passive" suffix.
     */
    String getPassive() { return Localization.translate(getKey() + ".passive"); }

    /** Unlock value: from {@link HeroManager#unlockLevel} for heroes with a skill, else from
     *  {@link Progression#unlockWaveThresholds}. */
    int getIconIndex() { return hasSkill() ? HeroManager.unlockLevel(this) : Progression.unlockWaveThresholds[ordinal()]; }

    /** True for heroes whose ordinal lies past {@link Progression#characterNames}. */
    boolean hasSkill() { return ordinal() >= Progression.characterNames.length; }

    /** Skill text; empty unless {@link #hasSkill()}. */
    String getSkill() { return hasSkill() ? Localization.translate(getKey() + ".skill") : ""; }

    /** Skill effect text; empty unless {@link #hasSkill()}. */
    String getSkillFx() { return hasSkill() ? Localization.translate(getKey() + ".skill.fx") : ""; }

    // ---- presentation ----------------------
    HeroProfile getBaseRig() {
        // The switch lists all seven constants, so it needs no default branch. Each call runs the
        // matching factory; getBaseRig itself stores nothing, and getCape keeps the first result
        // it gets.
        return switch (this) {
            case BROKK -> HeroProfile.createBrokk();
            case HILDA -> HeroProfile.createHilda();
            case ULF -> HeroProfile.createUlf();
            case SIGRUN -> HeroProfile.createSigrun();
            case LOKI -> HeroProfile.createLoki();
            case SKADI -> HeroProfile.createSkadi();
            case FREYJA -> HeroProfile.createFreyja();
        };
    }
    /** Colliders scaled by this hero's bulk, built from the boxes past the shared rig and the cape's extra bones. */
    ClothColliders buildMesh() {
        // BROKK starts from createHumanoid(1.12) and LOKI from createHumanoid(0.88). Everything
        // added below comes on top of that set.
        ClothColliders mesh = ClothColliders.createHumanoid(bulk);
        // Forces the lazy parse, so buildMesh works on a hero that has not been drawn yet.
        Rig r = getExtra();
        // Starting at getBaseCount skips as many boxes as PlayerRig.RIG holds. What remains are
        // the boxes parsed from this hero's extraText, since that text is appended last.
        for (int i = getBaseCount(); i < r.boxes.length; i++) addOutlinePart(mesh, r.boxes[i]);
        // Goes through getCape, so repeated buildMesh calls reuse one cached profile instead of
        // calling a factory each time.
        HeroProfile c = getCape();
        // Cape bones are offered after the hero's boxes. When the 56-part cap is reached, cape
        // bones are the first to be dropped.
        for (int i = 0; i < c.getExtraBoneCount(); i++) addOutlinePart(mesh, c.getExtraBone(i));
        return mesh;
    }
    /** Adds a box on a torso, neck, head or clavicle bone while the mesh holds fewer than 56 parts; apart from
     *  clavicle boxes and wide pelvis boxes, only those reaching back to z >= 0.05 are added. */
    private static void addOutlinePart(ClothColliders mesh, Rig.Box b) {
        // Clavicle boxes skip the z test below, so hero boxes on clav_l and clav_r pass once the
        // cap allows.
        boolean upper = b.boneIndex == PlayerRig.BONE_CLAV_L || b.boneIndex == PlayerRig.BONE_CLAV_R;
        // Only seven bones qualify: both clavicles, chest, spine, pelvis, neck and head.
        boolean core = upper || b.boneIndex == PlayerRig.BONE_CHEST || b.boneIndex == PlayerRig.BONE_SPINE
            || b.boneIndex == PlayerRig.BONE_PELVIS || b.boneIndex == PlayerRig.BONE_NECK || b.boneIndex == PlayerRig.BONE_HEAD;
        // Boxes on arm, leg, cape, braid, strap, weapon or shield bones never reach the mesh.
        if (!core) return;
        // The check runs before each add. If the starting humanoid set already has 56 or more
        // parts, this method adds nothing.
        if (mesh.getCount() >= 56) return;
        // Math.abs makes the width test the same on both sides of x = 0. ULF's belt gives 0 + 0.5
        // * 0.5 = 0.25, which is not above 0.28, so it is not treated as broad.
        boolean broadPelvis = b.boneIndex == PlayerRig.BONE_PELVIS
            && Math.abs(b.offset.x()) + b.size.x() * 0.5f > 0.28f;
        // The z test uses the box's far edge, offset plus half depth. BROKK's horn0_l gives 0 +
        // 0.035 = 0.035 and is dropped, while HILDA's circlet gives -0.02 + 0.15 = 0.13 and is
        // added with the value 0.015 passed to addBone.
        if (upper || broadPelvis || b.offset.z() + b.size.z() * 0.5f >= 0.05f)
            mesh.addBone(b, 0.015f);
    }

    /** Cape profile, built once per hero. */
    synchronized HeroProfile getCape() {
        // The synchronized modifier makes a concurrent first call wait rather than build a second
        // profile, so every caller gets the same instance.
        if (cape == null) cape = getBaseRig();
        return cape;
    }
    /** The player rig text plus this hero's extra boxes, parsed once; also resolves each box's texture layers. */
    synchronized Rig getExtra() {
        // Once parsed, the rig and layers are returned as they are. Both fields are written
        // together below, so a non-null extra means layers is filled too.
        if (extra != null) return extra;
        String text =
            "rig player\n" +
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
            "\n"
            + extraText;
        // The blank lines before extraText keep the hero's first line separate from the shared
        // rig's last marker line.
        extra = Rig.parse(text);
        // indexOf on this list returns the first matching position in Names.textureLayers, or -1
        // when no entry matches.
        List<String> layerNames = Arrays.asList(Names.textureLayers);
        // Rows are indexed by the same box indices as extra.boxes, covering both the shared boxes
        // and the hero's own.
        layers = new int[extra.boxes.length][]; // per box: texture layer index for each slot, -1 if unknown
        for (int bi = 0; bi < extra.boxes.length; bi++) {
            Rig.Box b = extra.boxes[bi];
            // A box with null textures keeps a null row, and getLayers returns null for it.
            if (b.textures == null) continue;
            // Every textured box gets exactly four slots, however many texture names it lists.
            layers[bi] = new int[4];
            for (int s = 0; s < 4; s++) {
                // Math.min repeats the last listed texture for the remaining slots. A box with one
                // texture fills all four slots with it; one with two fills slots 0 and 1, then
                // repeats the second for 2 and 3. A non-null textures array must hold at least one
                // entry, since an empty one would give index -1.
                int idx = layerNames.indexOf(b.textures[Math.min(s, b.textures.length - 1)]);
                // A name missing from Names.textureLayers is stored as -1 for that slot.
                layers[bi][s] = idx < 0 ? -1 : idx;
            }
        }
        // Later calls take the early return above and get this same object.
        return extra;
    }
    /** Number of boxes in the shared player rig. */
    int getBaseCount() { return PlayerRig.RIG.boxes.length; }
    /**
     * Calling getExtra first guarantees layers exists before it is indexed. boxIndex counts over
     * the combined rig, base boxes included, and must be below extra.boxes.length.
     */
    int[] getLayers(int boxIndex) { getExtra(); return layers[boxIndex]; }

    // The names the menus read the display strings and unlocks by
    boolean isRealmHero() { return hasSkill(); }
    /**
     * This method and the aliases below only forward to the methods above, giving menus a second
     * set of names for the same values.
     */
    String displayName() { return getName(); }
    String role() { return getRole(); }
    String description() { return getStats(); }
    String passive() { return getPassive(); }
    String lookupKey() { return getKey(); }
    /**
     * Returns an empty string for heroes whose ordinal is below Progression.characterNames.length.
     */
    String skillName() { return getSkill(); }
    String skillDescription() { return getSkillFx(); }
    /**
     * For a hero with a skill this comes from HeroManager.unlockLevel. Otherwise
     * Progression.unlockWaveThresholds is indexed by ordinal, which then stays below
     * characterNames.length, so that array needs at least that many entries.
     */
    int unlockLevel() { return getIconIndex(); }
    /**
     * Returns the DISPLAY position, not the ordinal: BROKK is slot 1 though its ordinal is 0, and
     * HILDA is slot 0 though its ordinal is 1.
     */
    int slot() { return indexInDisplay(); }
}
