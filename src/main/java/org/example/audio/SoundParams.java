package org.example.audio;

/**
 * Per-instrument sound parameters. Every table is indexed by {@link Instrument#ordinal()}; the
 * generator files fill their own instruments in their init methods, and {@link #init()} runs
 * them once. The four setters there share one shape (a duck or gain amount, a voice cap, a pitch
 * jitter and a maximum distance), which the engine reads through the {@code ...Of} methods.
 */
final class SoundParams {

    /** The instruments the engine plays: one for each {@link Effects.SoundEvent}, in the same order. */
    enum Instrument {
        ACCOLADE, ALERT, AMMO_TICK, ANVIL, ARMOR_BREAK, ARRIVAL_BOOM, ARRIVAL_IMPACT,
        ARRIVAL_REENTRY, AXE_HIT, AXE_QUAKE, AXE_SWING, BANNER_CRY, BLIZZARD_LOOP, BLOCK,
        BODY_THUD, BOLT_CHARGE, BOLT_DASH, BOSS_FALL, BOSS_ROAR, BOSS_STEP, BOW_RELEASE,
        BREAK_EARTH, BREAK_ICE, BREAK_METAL, BREAK_SAND, BREAK_STONE, BREAK_WOOD, BUILDER_DIG,
        CASCADE_EARTH, CASCADE_STONE, CHARGE, CHARGE_READY, CHARGE_READY_HEAVY, CHAT_MSG,
        COLLAPSE_BOOM, COUNTDOWN, CRASH, DASH, DEBRIS_HEAVY, DEBRIS_KNOCK, DEFEAT, DRY_FIRE,
        EARTH_CRACK, ENEMY_SHOT, EXPLOSION, EXPLOSION_BIG, EXPLOSION_FAR, EXPLOSION_SMALL,
        FALCON_TAKEOFF, FIN_BUILD, FIN_EXHALE, FIN_LINE, FIN_RELEASE, FIN_STRIKE, FIREBALL,
        FIRE_LOOP, FIRE_SWEEP, FLAME_LOOP, FROST_BLAST, GLORY_RIP, GLORY_SLAM, GLORY_WHOOSH,
        GOD_AFTER, GOD_BEAM_LOOP, GOD_FOCUS, GOD_IMPACT, GOD_SKY_TEAR, HACKSILVER, HAMMER_STRIKE,
        HAMMER_THROW, HEALER_CHANT, HEL_ERUPT, HEL_PULSE, HERO_BLINK, HERO_DECOY_BURST,
        HERO_HEAL_BURST, HERO_SPIRIT_HIT, HERO_TRAP_SPRING, HIT, HOOK, HORN_BLAST, HURRICANE_LOOP,
        HURT, ICE_SHATTER, JUMP, KILL, KILL_CONFIRM, KILL_CONFIRM_HEAD, KILL_CRUNCH, LAND, LASER,
        LAUNCH, LAVA, LEADER_HORN, LEVEL_UP, LIMB_BREAK, MATCH_START, METEOR_WHOOSH, MINE_LAUNCH,
        MULTI_KILL, PARRY, PICKUP_AMMO, PICKUP_HEALTH, PING_CALL, PING_MARK, POD_IMPACT,
        POD_INCOMING, PORTAL_OPEN, PORTAL_SPAWN, PROP_WOOD, PUNCH_CHARGE, PUNCH_COLOSSAL, RAIN,
        RIFLE, RING_BLADE, ROCKET, ROCK_THROW, RUBBLE_EARTH_1, RUBBLE_EARTH_2, RUBBLE_ICE_1,
        RUBBLE_ICE_2, RUBBLE_METAL_1, RUBBLE_METAL_2, RUBBLE_SAND, RUBBLE_STONE_1, RUBBLE_STONE_2,
        RUBBLE_STONE_3, RUBBLE_STONE_4, RUBBLE_WOOD_1, RUBBLE_WOOD_2, RUNE_POWER, RUNNER_SHRIEK,
        SHOTGUN, SHOTGUN_PUMP, SINGULARITY, SKY_BOOM, SNIPER, SNIPER_CHARGE, STAR_DING, STOMP,
        STONE_BALL_SHATTER, STONE_GRAB, STONE_SUCK_LOOP, STONE_THROW, SUPER_CHARGE, SUPER_JUMP,
        SWORD_SWING, THUNDER, TOWER_CREAK, UI_CLICK, UI_HOVER, ULT_BEAM, ULT_BLIZZARD,
        ULT_FOLKVANGR, ULT_MIRAGE, ULT_OVERDRIVE, ULT_READY, ULT_SHATTER, ULT_TITAN_DIVE,
        ULT_TITAN_IMPACT, ULT_TITAN_LEAP, UNLOCK, VALKYRIE_SCREAM, VICTORY, VOID_WARP, VOLVA_RAISE,
        VOXEL_SHATTER, WAVE_CLEAR, WAVE_START, WIND_GUST, WING_BEAT, WOLF_HOWL, WORM_BURST,
        WORM_RUMBLE, XP_TICK;
    }

    static final int COUNT = Instrument.values().length;

    private SoundParams() { }

    // SoundEffects: gain, voice cap, pitch jitter, range; queued and ducking UI sounds.
    static final float[] volumes = new float[COUNT], gainScales = new float[COUNT],
            pitchJitters = new float[COUNT], maxDistances = new float[COUNT];
    static final int[] priorities = new int[COUNT];
    static final boolean[] queued = new boolean[COUNT], ducks = new boolean[COUNT];

    // SoundSynth: peak, voices, attack jitter, range; the pitch curve, charge and tail shares.
    static final float[] peak = new float[COUNT], gain = new float[COUNT], attack = new float[COUNT],
            frequency = new float[COUNT], curveStart = new float[COUNT], curveEnd = new float[COUNT],
            curveDepth = new float[COUNT], chargeRatio = new float[COUNT], tailAmount = new float[COUNT];
    static final int[] voices = new int[COUNT];
    static final boolean[] stretched = new boolean[COUNT], oneShot = new boolean[COUNT];

    // DebrisSoundGenerator: jitters, cut count, out and wet levels, decay; heavy impacts.
    static final float[] volumeJitter = new float[COUNT], pitchJitter = new float[COUNT],
            outLevel = new float[COUNT], wetLevel = new float[COUNT], decayTime = new float[COUNT],
            decayRelease = new float[COUNT], decayBase = new float[COUNT], gainScale = new float[COUNT];
    static final int[] cutCount = new int[COUNT];
    static final boolean[] heavyImpact = new boolean[COUNT];

    // InstrumentSamples: base and attack gain, stages, decay rate, pitch (range), modulation.
    static final float[] baseGain = new float[COUNT], attackGain = new float[COUNT],
            decayRate = new float[COUNT], pitch = new float[COUNT], modDepth = new float[COUNT],
            modSpeed = new float[COUNT], modFade = new float[COUNT], volume = new float[COUNT],
            tailGain = new float[COUNT];
    static final int[] stages = new int[COUNT];
    static final boolean[] looping = new boolean[COUNT];

    /** Lowest pitch a voice may be set to, 0 where an instrument sets none. */
    static final float[] minPitch = new float[COUNT];

    static {
        SoundEffects.configureEvents();
        SoundSynth.initTables();
        DebrisSoundGenerator.initTables();
        InstrumentSamples.initInstrumentTable();
    }

    /** Forces the tables to be filled. */
    static void init() { }

    /** The one-pole low-pass coefficient for a cutoff in Hz. */
    static float cutoffFor(float hz) {
        return (float) (1 - Math.exp(-2 * Math.PI * Math.min(hz, 20_000f) / 44_100.0));
    }

    /** Duck amount, 0..1: how much this sound pushes the world bus down. */
    static float duckOf(int i) {
        return Math.max(Math.max(peak[i], volumes[i]), Math.max(outLevel[i], baseGain[i]));
    }

    /** Voice cap for one instrument, 0 where none is set. */
    static int capOf(int i) {
        return Math.max(Math.max(priorities[i], voices[i]), Math.max(cutCount[i], stages[i]));
    }

    /** Pitch jitter, the largest share a play may stray from its pitch. */
    static float jitterOf(int i) {
        return Math.max(Math.max(pitchJitters[i], attack[i]), Math.max(pitchJitter[i], decayRate[i]));
    }

    /** Audible range in metres, 0 where none is set. */
    static float rangeOf(int i) {
        return Math.max(Math.max(maxDistances[i], frequency[i]), Math.max(wetLevel[i], pitch[i]));
    }

    /** Output gain, 1 where none is set. */
    static float volumeOf(int i) {
        float v = Math.max(volume[i], gainScale[i]);
        return v > 0 ? v : 1f;
    }
}
