/*
 * Parses a text rig description for the player once, at class initialization, and turns each bone,
 * weapon variant and marker the game names into an int index stored in a public constant. Every
 * lookup goes through the single parsed RIG, so field order matters: RIG must be assigned before
 * any index constant, and the weapon arrays must be allocated before the static block that fills
 * them. Callers only read the constants; the class holds no instance state.
 */
package org.example.cloth;

/**
 * The player model: its rig source text, the parsed rig, and the bone,
 * variant and marker indices looked up from it by name.
 */
public final class PlayerRig {

    /**
     * One entry per line. A bone line gives a name, then its parent ("-" for root), then three
     * numbers. A box line attaches a shape to a bone, with key=value options such as tex, rgb,
     * glow, tag, variant, name and fp. A marker line names a point on a bone. Lines starting with
     * sym carry an _l name. The _r names looked up below (clav_r, strap0_r, thruster_r, knee_r and
     * so on) are written nowhere in this text, so they depend on the parser deriving them from
     * these sym lines.
     */
    public static final String SOURCE = """
            rig player
            # ---------------------------------------------------------------- skeleton (rest pose: standing straight, arms down)
            bone root - 0 0 0
            bone pelvis root 0 0.95 0
            bone spine pelvis 0 0.12 0
            bone chest spine 0 0.22 0
            bone neck chest 0 0.3 0
            bone head neck 0 0.06 0
            sym bone clav_l chest -0.2 0.19 0
            sym bone arm_l clav_l -0.16 0 0
            sym bone forearm_l arm_l 0 -0.3 0
            sym bone hand_l forearm_l 0 -0.32 0
            sym bone thigh_l pelvis -0.15 0 0
            sym bone shin_l thigh_l 0 -0.46 0
            sym bone foot_l shin_l 0 -0.46 0
            sym bone toe_l foot_l 0 -0.095 -0.14
            bone cape0 chest 0 0.3 0.41
            bone cape1 cape0 0 -0.3 0
            bone cape2 cape1 0 -0.3 0
            bone cape3 cape2 0 -0.3 0
            bone braid0 head 0 0.1 0.17
            bone braid1 braid0 0 -0.13 0
            bone braid2 braid1 0 -0.13 0
            bone braid3 braid2 0 -0.12 0
            sym bone strap0_l pelvis -0.12 -0.02 -0.17
            sym bone strap1_l strap0_l 0 -0.14 0
            sym bone strap2_l strap1_l 0 -0.14 0
            bone weapon root 0 0 0
            bone pump weapon 0 0.02 -0.38
            bone shield root 0 0 0

            # ---------------------------------------------------------------- pelvis and torso
            box pelvis 0 0.04 0 0.46 0.22 0.3 tex=mech_dark name=pelvis
            box pelvis 0 0.06 -0.155 0.16 0.05 0.02 glow=0.9 tag=accent
            box pelvis 0.25 -0.02 0.05 0.1 0.15 0.17 tex=cloth rgb=8a5a3a name=pouch
            box spine 0 0.08 0 0.32 0.2 0.24 tex=mech_dark name=waist
            box chest 0 0.1 0 0.62 0.48 0.38 tex=mech name=chest
            box chest 0 0.15 -0.2 0.5 0.27 0.06 tex=mech shade=1.12
            box chest 0 0.14 -0.235 0.17 0.17 0.02 tex=steel shade=0.8
            box chest 0 0.14 -0.245 0.12 0.12 0.02 rgb=ffa848 glow=1 tag=core
            box chest 0 0 -0.2 0.36 0.03 0.04 tex=mech_dark
            box chest 0 -0.055 -0.2 0.3 0.03 0.04 tex=mech_dark
            box chest 0 -0.11 -0.2 0.24 0.03 0.04 tex=mech_dark
            box chest 0 0.12 0.28 0.5 0.44 0.2 tex=gun name=backpack
            box chest 0 0.3 0.36 0.4 0.08 0.1 tex=mech
            sym box chest -0.15 -0.13 0.32 0.14 0.14 0.14 tex=gun shade=0.8 name=nozzle_l
            box chest -0.18 0.57 0.28 0.025 0.42 0.025 tex=steel fp=0 name=antenna
            box chest -0.18 0.8 0.28 0.04 0.04 0.04 rgb=ff4040 glow=1 tag=blink fp=0
            sym box clav_l -0.18 0.056 0 0.3 0.22 0.36 rot=0,7,0 tex=mech shade=1.05 name=pauldron_l
            sym box clav_l -0.23 -0.064 0 0.26 0.1 0.32 rot=0,8.6,0 tex=mech_dark
            sym box clav_l -0.34 0.076 0 0.02 0.05 0.2 glow=0.7 tag=accent name=pauldronlight_l
            box neck 0 0.04 0.01 0.16 0.12 0.16 tex=mech_dark fp=0

            # ---------------------------------------------------------------- head
            box head 0 0.14 0 0.32 0.32 0.34 tex=mech shade=1.05 fp=0 name=head
            box head 0 0.17 -0.17 0.25 0.06 0.02 rgb=ffc040 glow=1.1 tag=visor fp=0
            box head 0 0.04 -0.14 0.2 0.08 0.08 tex=mech_dark fp=0
            sym box head -0.18 0.14 0 0.06 0.18 0.2 tex=mech_dark fp=0
            box head 0 0.3 0.03 0.06 0.04 0.3 tex=mech shade=1.15 fp=0 name=crest

            # ---------------------------------------------------------------- arms
            sym box arm_l 0 -0.15 0 0.15 0.3 0.15 tex=mech_dark fp=0 name=upperarm_l
            sym box forearm_l 0 -0.16 0 0.17 0.32 0.17 tex=mech fp=0 name=forearm_l
            sym box forearm_l 0 0 0 0.16 0.16 0.16 tex=mech_dark shade=0.9 fp=0
            sym box hand_l 0 -0.05 0 0.14 0.14 0.15 tex=mech_dark fp=0 name=hand_l

            # ---------------------------------------------------------------- legs
            sym box thigh_l 0 -0.23 0 0.2 0.46 0.2 tex=mech name=thigh_l
            sym box thigh_l -0.08 -0.08 -0.02 0.08 0.28 0.3 tex=mech shade=0.95
            sym box shin_l 0 -0.23 0 0.19 0.46 0.19 tex=mech_dark name=shin_l
            sym box shin_l 0 -0.207 -0.07 0.17 0.3 0.06 tex=mech shade=1.05
            sym box shin_l 0 -0.25 0.11 0.045 0.34 0.045 tex=steel
            sym box shin_l 0 0 0 0.22 0.2 0.22 tex=mech_dark name=knee_l
            sym box shin_l 0 0.02 -0.11 0.16 0.18 0.06 rot=-11.5,0,0 tex=mech shade=1.1 name=kneeplate_l
            sym box shin_l 0 0.05 -0.14 0.05 0.05 0.03 glow=0.8 tag=accent name=kneelight_l
            sym box foot_l 0 -0.03 -0.03 0.24 0.13 0.34 tex=mech_dark name=boot_l
            sym box foot_l 0 -0.01 0.13 0.1 0.1 0.08 tex=gun
            sym box toe_l 0 0.095 -0.09 0.22 0.1 0.16 rot=-20,0,0 tex=mech shade=1.05 name=toe_l

            # ---------------------------------------------------------------- cloth: cape, braid, belt straps
            box cape0 0 -0.15 0 0.5 0.31 0.03 tex=cloth rgb=c0392b name=cape0
            box cape1 0 -0.15 0 0.54 0.31 0.03 tex=cloth rgb=c0392b name=cape1
            box cape2 0 -0.15 0 0.58 0.31 0.03 tex=cloth rgb=b03327 name=cape2
            box braid0 0 -0.065 0 0.075 0.14 0.075 tex=cloth rgb=e0b050 fp=0
            box braid1 0 -0.065 0 0.07 0.14 0.07 tex=cloth rgb=d8a848 fp=0
            box braid2 0 -0.06 0 0.06 0.13 0.06 tex=cloth rgb=d0a040 fp=0
            box braid2 0 -0.125 0 0.08 0.04 0.08 tex=brass fp=0
            sym box strap0_l 0 -0.07 0 0.07 0.15 0.02 tex=cloth rgb=6b4a2e
            sym box strap0_l 0 0 -0.01 0.08 0.05 0.03 tex=brass
            sym box strap1_l 0 -0.07 0 0.07 0.15 0.02 tex=cloth rgb=6b4a2e

            # ---------------------------------------------------------------- weapons (origin = main grip, -Z = muzzle)
            box weapon 0 0.07 -0.2 0.1 0.13 0.62 tex=gun variant=rifle name=rifle
            box weapon 0 0.09 -0.6 0.05 0.05 0.22 tex=steel variant=rifle
            box weapon 0 0.05 0.19 0.08 0.11 0.22 tex=gun variant=rifle
            box weapon 0 -0.05 0.01 0.06 0.13 0.07 rot=-15,0,0 tex=gun variant=rifle
            box weapon 0 -0.03 -0.24 0.06 0.13 0.08 tex=gun variant=rifle
            box weapon 0 0.145 -0.22 0.035 0.02 0.36 glow=1 tag=accent variant=rifle
            marker rifle.support weapon 0 0.01 -0.38
            marker rifle.muzzle weapon 0 0.09 -0.72

            box weapon 0 0.07 -0.14 0.13 0.15 0.48 tex=gun variant=scattergun name=scattergun
            sym box weapon -0.032 0.1 -0.5 0.055 0.055 0.34 tex=steel variant=scattergun
            box weapon 0 -0.05 0.01 0.07 0.13 0.08 rot=-15,0,0 tex=wood variant=scattergun
            box weapon 0 0.04 0.17 0.09 0.12 0.2 tex=wood variant=scattergun
            box weapon 0 0.155 -0.2 0.03 0.02 0.3 glow=1 tag=accent variant=scattergun
            box pump 0 0 0 0.09 0.08 0.2 tex=wood variant=scattergun name=pump
            marker scattergun.support pump 0 -0.03 0
            marker scattergun.muzzle weapon 0 0.1 -0.68

            box weapon 0 0.16 -0.05 0.2 0.2 1 tex=gun variant=rocket name=rocket
            box weapon 0 0.16 -0.55 0.25 0.25 0.07 tex=steel variant=rocket
            box weapon 0 0.16 0.45 0.25 0.25 0.07 tex=steel variant=rocket
            box weapon -0.14 0.23 -0.22 0.04 0.09 0.12 tex=steel variant=rocket
            box weapon 0 -0.02 0.02 0.07 0.14 0.08 tex=gun variant=rocket
            box weapon 0 -0.03 -0.34 0.07 0.13 0.07 tex=gun variant=rocket
            box weapon 0 0.16 -0.53 0.12 0.12 0.06 glow=1 tag=accent variant=rocket
            marker rocket.support weapon 0 0 -0.34
            marker rocket.muzzle weapon 0 0.16 -0.6

            box weapon 0 0.04 -0.33 0.07 0.07 1.3 tex=wood variant=sniper name=sniper
            box weapon 0 0.04 -1.07 0.1 0.035 0.24 tex=steel variant=sniper
            box weapon 0 0.04 -0.95 0.13 0.05 0.05 tex=gold variant=sniper
            box weapon 0 0.1 -0.2 0.04 0.04 0.26 glow=1 tag=accent variant=sniper
            box weapon 0 0.04 0.33 0.09 0.09 0.08 tex=gold variant=sniper
            box weapon 0 -0.04 0.02 0.06 0.12 0.07 rot=-15,0,0 tex=gun variant=sniper
            marker sniper.support weapon 0 0.02 -0.45
            marker sniper.muzzle weapon 0 0.04 -1.2

            box weapon 0 0.02 -0.1 0.13 0.14 0.3 tex=gun variant=hook name=hook
            box weapon 0 0.02 -0.28 0.17 0.06 0.07 tex=steel variant=hook
            sym box weapon -0.06 0.02 -0.33 0.03 0.1 0.05 tex=steel variant=hook
            box weapon 0.085 0.03 -0.04 0.05 0.1 0.12 tex=steel variant=hook
            box weapon 0 0.1 -0.12 0.03 0.02 0.18 glow=1 tag=accent variant=hook
            marker hook.support weapon 0 -0.02 -0.05
            marker hook.muzzle weapon 0 0.02 -0.36

            box shield 0 0 0 0.8 0.65 0.04 rgb=4dccff glow=1 variant=guard name=shield

            # ---------------------------------------------------------------- markers the game needs
            marker eye head 0 0.17 -0.1
            sym marker thruster_l chest -0.15 -0.2 0.32
            sym marker knee_l shin_l 0 0 -0.11
            """;

    /**
     * Declared ahead of every index constant because static fields initialize in source order. If
     * it came later, boneIndex and the RIG calls below would run while RIG was still null.
     */
    public static final Rig RIG = Rig.parse(SOURCE);

    // Bone indices by part name.
    public static final int BONE_ROOT = boneIndex("root");
    /**
     * Each constant is fixed when the class loads. Editing the bone lines in SOURCE, such as
     * inserting a bone, can shift every index after it, but code using these names keeps working.
     */
    public static final int BONE_PELVIS = boneIndex("pelvis");
    public static final int BONE_SPINE = boneIndex("spine");
    public static final int BONE_CHEST = boneIndex("chest");
    public static final int BONE_NECK = boneIndex("neck");
    public static final int BONE_HEAD = boneIndex("head");
    public static final int BONE_CLAV_L = boneIndex("clav_l");
    /**
     * clav_r has no bone line of its own. Its only source is "sym bone clav_l", and the same holds
     * for every _R bone constant here.
     */
    public static final int BONE_CLAV_R = boneIndex("clav_r");
    public static final int BONE_ARM_L = boneIndex("arm_l");
    public static final int BONE_ARM_R = boneIndex("arm_r");
    public static final int BONE_FOREARM_L = boneIndex("forearm_l");
    public static final int BONE_FOREARM_R = boneIndex("forearm_r");
    public static final int BONE_HAND_L = boneIndex("hand_l");
    public static final int BONE_HAND_R = boneIndex("hand_r");
    public static final int BONE_THIGH_L = boneIndex("thigh_l");
    public static final int BONE_THIGH_R = boneIndex("thigh_r");
    public static final int BONE_SHIN_L = boneIndex("shin_l");
    public static final int BONE_SHIN_R = boneIndex("shin_r");
    public static final int BONE_FOOT_L = boneIndex("foot_l");
    public static final int BONE_FOOT_R = boneIndex("foot_r");
    public static final int BONE_TOE_L = boneIndex("toe_l");
    public static final int BONE_TOE_R = boneIndex("toe_r");
    /**
     * In SOURCE, weapon and shield are children of root with zero offset, not children of a hand
     * bone. pump is a child of weapon, offset -0.38 along Z, which the weapons comment in SOURCE
     * names as the muzzle direction.
     */
    public static final int BONE_WEAPON = boneIndex("weapon");
    public static final int BONE_PUMP = boneIndex("pump");
    public static final int BONE_SHIELD = boneIndex("shield");
    /**
     * Both arrays list their chain in parent-to-child order, matching SOURCE, where cape1's parent
     * is cape0 and so on. Index 0 is the bone attached to the body: chest for the cape, head for
     * the braid. Both chains have four bones, but only cape0 to cape2 and braid0 to braid2 have
     * boxes.
     */
    public static final int[] BONES_CAPE = {boneIndex("cape0"), boneIndex("cape1"), boneIndex("cape2"), boneIndex("cape3")};
    public static final int[] BONES_BRAID = {boneIndex("braid0"), boneIndex("braid1"), boneIndex("braid2"), boneIndex("braid3")};
    /**
     * strap0_l hangs from pelvis, strap1_l from strap0_l, and strap2_l from strap1_l. The _R array
     * keeps the same order for the mirrored names.
     */
    public static final int[] BONES_STRAP_L = {boneIndex("strap0_l"), boneIndex("strap1_l"), boneIndex("strap2_l")};
    public static final int[] BONES_STRAP_R = {boneIndex("strap0_r"), boneIndex("strap1_r"), boneIndex("strap2_r")};

    // Weapon variant names; each gets its variant index and its support and muzzle markers.
    public static final String[] WEAPON_NAMES =
            {"rifle", "scattergun", "rocket", "sniper", "hook"};
    /**
     * The three arrays run parallel to WEAPON_NAMES: slot i in each belongs to WEAPON_NAMES[i].
     * Reordering the names reorders all three together. Each name must equal a variant= value in
     * SOURCE and must also prefix two of its markers.
     */
    public static final int[] WEAPON_BONES = new int[WEAPON_NAMES.length];
    public static final int[] WEAPON_SUPPORTS = new int[WEAPON_NAMES.length];
    public static final int[] WEAPON_MUZZLES = new int[WEAPON_NAMES.length];
    static {
        // Example: i = 1 gives "scattergun". The loop asks for variant "scattergun" and for
        // markers "scattergun.support" and "scattergun.muzzle". That support marker sits on the
        // pump bone, while every other weapon's support marker sits on weapon.
        for (int i = 0; i < WEAPON_NAMES.length; i++) {
            // Stores what variantIndex returns for the name. GUARD_MARKER uses the same lookup for
            // the shield.
            WEAPON_BONES[i] = RIG.variantIndex(WEAPON_NAMES[i]);
            // The marker names are built by appending ".support" and ".muzzle". A marker written
            // with any other suffix in SOURCE would not match the name asked for.
            WEAPON_SUPPORTS[i] = RIG.requireMarkerIndex(WEAPON_NAMES[i] + ".support");
            WEAPON_MUZZLES[i] = RIG.requireMarkerIndex(WEAPON_NAMES[i] + ".muzzle");
        }
    }
    /**
     * "guard" is the variant on the single shield box. It is not in WEAPON_NAMES and has no
     * support or muzzle markers, so only variantIndex is asked for it.
     */
    public static final int GUARD_MARKER = RIG.variantIndex("guard");

    /**
     * Each of these lookups reads only RIG, so their order among themselves does not matter. They
     * only have to come after RIG.
     */
    public static final int EYE_MARKER = RIG.requireMarkerIndex("eye");
    public static final int THRUSTER_L_MARKER = RIG.requireMarkerIndex("thruster_l");
    /**
     * thruster_r is not written in SOURCE. Its only source is the "sym marker thruster_l" line on
     * the chest bone.
     */
    public static final int THRUSTER_R_MARKER = RIG.requireMarkerIndex("thruster_r");
    public static final int KNEE_L_MARKER = RIG.requireMarkerIndex("knee_l");
    /**
     * Like thruster_r, knee_r has only "sym marker knee_l" on shin_l as its source. It is a
     * separate marker from the knee_l box name, which names a shape, not a point.
     */
    public static final int KNEE_R_MARKER = RIG.requireMarkerIndex("knee_r");

    /**
     * Lets the bone constants read as boneIndex(name). It delegates to RIG.requireBoneIndex, so it
     * relies on RIG being assigned before the field that calls it initializes.
     */
    private static int boneIndex(String name) {
        return RIG.requireBoneIndex(name);
    }

    /**
     * Private and empty: the class only carries static constants and is never instantiated.
     */
    private PlayerRig() {
    }
}
