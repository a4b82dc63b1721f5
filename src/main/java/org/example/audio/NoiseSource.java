/*
 * Turns each sound event into a sample array and finds loop regions for held ones. A static table
 * maps each event ordinal to a recipe made of a generator, a playback speed and a loop flag.
 * render runs the generator on a Random seeded from the ordinal, resamples it for the speed,
 * removes DC and scales the peak to 0.9. prerender does this for all events, optionally in
 * parallel. loopInfo renders a held event again, picks a loop region from its level envelope and
 * caches it. The static helpers at the end build an envelope bump and shaped noise for the
 * generators.
 */
package org.example.audio;

import java.util.Random;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.example.audio.Effects.SoundEvent;

/**
 * Where every effect's samples come from: the recipe table names the generator that renders
 * each {@link SoundEvent} (with a playback speed, and a loop region for held sounds), and the
 * noise helpers the generators share live here too.
 */
final class NoiseSource {

    /**
     * A held sound's loop region in seconds of its sample, the crossfade across the seam, and
     * whether a release tail follows the loop end.
     */
    record LoopInfo(double start, double end, double crossfade, boolean tail) {
        /**
         * Aliases of the record components under second names.
         */
        double startSeconds() { return start; }
        double endSeconds() { return end; }
        double crossfadeSeconds() { return crossfade; }
        /**
         * False when end is at or before start.
         */
        boolean hasRegion() { return end > start; }
    }

    /**
     * speed is the factor render resamples by; loop marks an event that loopInfo will give a
     * region.
     */
    private record Recipe(Function<Random, float[]> generator, double speed, boolean loop) { }

    /**
     * Indexed by event ordinal. An event with no recipe line stays null here, which hasRecipe
     * reports and render replaces with HIT's recipe.
     */
    private static final Recipe[] RECIPES = new Recipe[SoundEvent.values().length];
    /** Loop regions, worked out from each held effect's sample on first need. */
    private static final LoopInfo[] LOOPS = new LoopInfo[RECIPES.length];

    private NoiseSource() { }

    /**
     * Registering an event twice keeps the last recipe.
     */
    private static void recipe(SoundEvent e, Function<Random, float[]> generator, double speed, boolean loop) {
        RECIPES[e.ordinal()] = new Recipe(generator, speed, loop);
    }

    static {
        // Each line writes only its own ordinal's slot, so the order of these lines has no effect
        // on the table.
        recipe(SoundEvent.ACCOLADE, InstrumentSynth::buildChimeTone, 1, false);
        recipe(SoundEvent.ALERT, InstrumentSamples::renderAlarm, 1, false);
        recipe(SoundEvent.AMMO_TICK, SampleBank::generateTick, 1, false);
        recipe(SoundEvent.ANVIL, SoundGenerators::generateMetalClang, 1, false);
        recipe(SoundEvent.ARMOR_BREAK, SampleBank::generateRimshot, 1, false);
        // A speed above 1 shortens a render and raises it, and a speed below 1 stretches and
        // lowers it: a 1-second render becomes 1.25 s at 0.8 and about 0.83 s at 1.2.
        recipe(SoundEvent.ARRIVAL_BOOM, SoundSynth::renderSkyBoom, 0.8, false);
        recipe(SoundEvent.ARRIVAL_IMPACT, DebrisSoundGenerator::generateBoom, 1, false);
        recipe(SoundEvent.ARRIVAL_REENTRY, SoundGenerators::generateDeepRumble, 1.2, false);
        recipe(SoundEvent.AXE_HIT, InstrumentSamples::renderThud, 1, false);
        recipe(SoundEvent.AXE_QUAKE, InstrumentSamples::renderRumble, 1, false);
        recipe(SoundEvent.AXE_SWING, InstrumentSamples::renderWhoosh, 1, false);
        recipe(SoundEvent.BANNER_CRY, InstrumentSynth::buildHornTone, 1.2, false);
        // A true loop flag changes nothing in render; it only lets loopInfo return a region for
        // this event.
        recipe(SoundEvent.BLIZZARD_LOOP, SoundTextures::generateBreeze, 1, true);
        recipe(SoundEvent.BLOCK, SoundGenerators::generateWoodKnock, 1, false);
        recipe(SoundEvent.BODY_THUD, SoundEffects::generateThud, 1, false);
        recipe(SoundEvent.BOLT_CHARGE, SoundSynth::renderBolt, 1, false);
        recipe(SoundEvent.BOLT_DASH, SoundSynth::renderHit, 1, false);
        recipe(SoundEvent.BOSS_FALL, DebrisSoundGenerator::generateRumbleDeep, 1, false);
        recipe(SoundEvent.BOSS_ROAR, SoundGenerators::generateVoiceFormants, 1, false);
        recipe(SoundEvent.BOSS_STEP, SoundGenerators::generateShortThud, 1, false);
        recipe(SoundEvent.BOW_RELEASE, InstrumentSamples::renderPluck, 1, false);
        recipe(SoundEvent.BREAK_EARTH, DebrisSoundGenerator::generateEarth, 1, false);
        recipe(SoundEvent.BREAK_ICE, DebrisSoundGenerator::generateIce, 1, false);
        recipe(SoundEvent.BREAK_METAL, DebrisSoundGenerator::generateMetal, 1, false);
        recipe(SoundEvent.BREAK_SAND, DebrisSoundGenerator::generateSand, 1, false);
        recipe(SoundEvent.BREAK_STONE, DebrisSoundGenerator::generateStone, 1, false);
        recipe(SoundEvent.BREAK_WOOD, DebrisSoundGenerator::generateWood, 1, false);
        recipe(SoundEvent.BUILDER_DIG, DebrisSoundGenerator::generateGravelLight, 1, false);
        recipe(SoundEvent.CASCADE_EARTH, DebrisSoundGenerator::generateCascadeEarth, 1, false);
        recipe(SoundEvent.CASCADE_STONE, DebrisSoundGenerator::generateCascadeStone, 1, false);
        recipe(SoundEvent.CHARGE, SoundSynth::renderPunch, 1, true);
        recipe(SoundEvent.CHARGE_READY, InstrumentSynth::buildBellTone, 1, false);
        // Same generator as CHARGE_READY, but render seeds each event from its own ordinal, so the
        // two get different random streams, and speed 0.7 makes this one longer and lower.
        recipe(SoundEvent.CHARGE_READY_HEAVY, InstrumentSynth::buildBellTone, 0.7, false);
        recipe(SoundEvent.CHAT_MSG, SoundEffects::generateBlip, 1.2, false);
        recipe(SoundEvent.COLLAPSE_BOOM, DebrisSoundGenerator::generateBoom, 0.85, false);
        recipe(SoundEvent.COUNTDOWN, SoundEffects::generateChime, 1, false);
        recipe(SoundEvent.CRASH, SampleBank::generateCrash, 1, false);
        recipe(SoundEvent.DASH, InstrumentSamples::renderWhoosh, 1.2, false);
        recipe(SoundEvent.DEBRIS_HEAVY, DebrisSoundGenerator::generateRumble, 1, false);
        recipe(SoundEvent.DEBRIS_KNOCK, DebrisSoundGenerator::generateSoftThudLight, 1, false);
        recipe(SoundEvent.DEFEAT, InstrumentSynth::buildOboeTone, 1, false);
        recipe(SoundEvent.DRY_FIRE, SoundGenerators::generateClick, 1, false);
        recipe(SoundEvent.EARTH_CRACK, SoundSynth::renderEarthCrack, 1, false);
        recipe(SoundEvent.ENEMY_SHOT, SampleBank::generateTom, 1, false);
        recipe(SoundEvent.EXPLOSION, SoundGenerators::generateDeepRumble, 1, false);
        recipe(SoundEvent.EXPLOSION_BIG, SoundSynth::renderBoom, 0.9, false);
        recipe(SoundEvent.EXPLOSION_FAR, SoundGenerators::generateDistantThunder, 1, false);
        recipe(SoundEvent.EXPLOSION_SMALL, SoundEffects::generateRumble, 1, false);
        recipe(SoundEvent.FALCON_TAKEOFF, SoundGenerators::generateBirdChorus, 1, false);
        recipe(SoundEvent.FIN_BUILD, InstrumentSynth::buildPadTone, 1, true);
        recipe(SoundEvent.FIN_EXHALE, AmbientSounds::generateStream, 0.8, false);
        recipe(SoundEvent.FIN_LINE, InstrumentSamples::renderChime, 0.8, false);
        recipe(SoundEvent.FIN_RELEASE, SoundSynth::renderGlory, 1.2, false);
        recipe(SoundEvent.FIN_STRIKE, InstrumentSamples::renderStrike, 0.9, false);
        recipe(SoundEvent.FIREBALL, SoundGenerators::generateFireCrackle, 1, false);
        recipe(SoundEvent.FIRE_LOOP, SoundTextures::generateFire, 1, true);
        recipe(SoundEvent.FIRE_SWEEP, AmbientSounds::generateSurf, 1, false);
        recipe(SoundEvent.FLAME_LOOP, InstrumentSamples::renderDrone, 1, true);
        recipe(SoundEvent.FROST_BLAST, InstrumentSamples::renderBurst, 1, false);
        recipe(SoundEvent.GLORY_RIP, SoundSynth::renderGlory, 1, false);
        recipe(SoundEvent.GLORY_SLAM, SoundSynth::renderSlam, 1, false);
        recipe(SoundEvent.GLORY_WHOOSH, SoundSynth::renderWhoosh, 1, false);
        recipe(SoundEvent.GOD_AFTER, InstrumentSynth::buildOrganTone, 1, false);
        recipe(SoundEvent.GOD_BEAM_LOOP, InstrumentSynth::buildChoirTone, 1, true);
        recipe(SoundEvent.GOD_FOCUS, InstrumentSamples::renderShimmer, 0.8, false);
        recipe(SoundEvent.GOD_IMPACT, DebrisSoundGenerator::generateBoom, 0.75, false);
        recipe(SoundEvent.GOD_SKY_TEAR, SoundSynth::renderSkyBoom, 0.7, false);
        // A lambda binds the generator's two extra arguments so it fits the recipe shape, which
        // takes only a Random.
        recipe(SoundEvent.HACKSILVER, r -> SampleBank.generateMetal(r, 0.6, 1.6), 1, false);
        recipe(SoundEvent.HAMMER_STRIKE, InstrumentSamples::renderStrike, 1, false);
        recipe(SoundEvent.HAMMER_THROW, InstrumentSamples::renderWhoosh, 0.8, false);
        recipe(SoundEvent.HEALER_CHANT, InstrumentSynth::buildChoirTone, 1.2, true);
        recipe(SoundEvent.HEL_ERUPT, SoundTextures::generateOcean, 1, false);
        recipe(SoundEvent.HEL_PULSE, SoundTextures::generateCrickets, 1, false);
        recipe(SoundEvent.HERO_BLINK, InstrumentSamples::renderChime, 1.4, false);
        recipe(SoundEvent.HERO_DECOY_BURST, InstrumentSamples::renderBurst, 1.2, false);
        recipe(SoundEvent.HERO_HEAL_BURST, SoundGenerators::generateBellChime, 1.2, false);
        recipe(SoundEvent.HERO_SPIRIT_HIT, InstrumentSamples::renderBell, 0.8, false);
        recipe(SoundEvent.HERO_TRAP_SPRING, SoundGenerators::generateRattle, 1.3, false);
        recipe(SoundEvent.HIT, SoundGenerators::generateTapping, 1, false);
        recipe(SoundEvent.HOOK, AmbientSounds::generateRustle, 1.3, false);
        recipe(SoundEvent.HORN_BLAST, InstrumentSynth::buildHornTone, 0.9, false);
        recipe(SoundEvent.HURRICANE_LOOP, AmbientSounds::generateRain, 1, true);
        recipe(SoundEvent.HURT, SoundGenerators::generateSplash, 1, false);
        recipe(SoundEvent.ICE_SHATTER, InstrumentSamples::renderChime, 1, false);
        recipe(SoundEvent.JUMP, AmbientSounds::generateBreeze, 1.4, false);
        // Three kill cues share one click generator and are told apart by speeds of 0.8, 1 and 1.3
        // and by their own seeds.
        recipe(SoundEvent.KILL, SoundEffects::generateClick, 0.8, false);
        recipe(SoundEvent.KILL_CONFIRM, SoundEffects::generateClick, 1, false);
        recipe(SoundEvent.KILL_CONFIRM_HEAD, SoundEffects::generateClick, 1.3, false);
        recipe(SoundEvent.KILL_CRUNCH, DebrisSoundGenerator::generateWood, 1.3, false);
        recipe(SoundEvent.LAND, DebrisSoundGenerator::generateDustCloudHeavy, 1, false);
        recipe(SoundEvent.LASER, SoundGenerators::generateInsectBuzz, 1, false);
        recipe(SoundEvent.LAUNCH, SoundSynth::renderWhoosh, 1.3, false);
        recipe(SoundEvent.LAVA, SoundGenerators::generateWaterStream, 0.6, false);
        recipe(SoundEvent.LEADER_HORN, InstrumentSynth::buildHornTone, 1, false);
        recipe(SoundEvent.LEVEL_UP, SoundGenerators::generateBellChime, 1, false);
        recipe(SoundEvent.LIMB_BREAK, DebrisSoundGenerator::generateWood, 0.8, false);
        recipe(SoundEvent.MATCH_START, InstrumentSynth::buildDrumTone, 1, false);
        recipe(SoundEvent.METEOR_WHOOSH, SoundTextures::generateWind, 1, false);
        recipe(SoundEvent.MINE_LAUNCH, InstrumentSamples::renderGong, 1, false);
        recipe(SoundEvent.MULTI_KILL, InstrumentSynth::buildChimeTone, 1.2, false);
        recipe(SoundEvent.PARRY, SoundGenerators::generateMetalClang, 1.3, false);
        recipe(SoundEvent.PICKUP_AMMO, SoundGenerators::generateTapping, 1.2, false);
        recipe(SoundEvent.PICKUP_HEALTH, SoundGenerators::generateDripping, 1, false);
        recipe(SoundEvent.PING_CALL, SoundEffects::generateBlip, 1, false);
        recipe(SoundEvent.PING_MARK, SoundEffects::generateChime, 1, false);
        recipe(SoundEvent.POD_IMPACT, DebrisSoundGenerator::generateBoom, 1.1, false);
        recipe(SoundEvent.POD_INCOMING, SoundSynth::renderWhoosh, 0.7, false);
        recipe(SoundEvent.PORTAL_OPEN, SoundGenerators::generateSeaWaves, 1, false);
        recipe(SoundEvent.PORTAL_SPAWN, SoundGenerators::generateSeaWaves, 1.3, false);
        recipe(SoundEvent.PROP_WOOD, AmbientSounds::generateRustle, 1, false);
        recipe(SoundEvent.PUNCH_CHARGE, AmbientSounds::generateHum, 1, false);
        recipe(SoundEvent.PUNCH_COLOSSAL, SoundSynth::renderBoom, 1, false);
        recipe(SoundEvent.RAIN, SoundGenerators::generateRainStorm, 1, true);
        recipe(SoundEvent.RIFLE, SampleBank::generateKick, 1, false);
        recipe(SoundEvent.RING_BLADE, InstrumentSamples::renderBell, 1, false);
        recipe(SoundEvent.ROCKET, SampleBank::generateHat, 1, false);
        recipe(SoundEvent.ROCK_THROW, DebrisSoundGenerator::generateRubbleStone, 1, false);
        recipe(SoundEvent.RUBBLE_EARTH_1, DebrisSoundGenerator::generateRubbleEarth, 1, false);
        recipe(SoundEvent.RUBBLE_EARTH_2, DebrisSoundGenerator::generateDustCloudLight, 0.8, false);
        recipe(SoundEvent.RUBBLE_ICE_1, DebrisSoundGenerator::generateRubbleIce, 1, false);
        recipe(SoundEvent.RUBBLE_ICE_2, DebrisSoundGenerator::generateHiss, 1, false);
        recipe(SoundEvent.RUBBLE_METAL_1, DebrisSoundGenerator::generateSoftThudHeavy, 1, false);
        recipe(SoundEvent.RUBBLE_METAL_2, DebrisSoundGenerator::generateSoftThudLight, 1.2, false);
        // Shares generateHiss with RUBBLE_ICE_2, played slower and with its own seed.
        recipe(SoundEvent.RUBBLE_SAND, DebrisSoundGenerator::generateHiss, 0.8, false);
        recipe(SoundEvent.RUBBLE_STONE_1, DebrisSoundGenerator::generateRubbleStone, 1, false);
        recipe(SoundEvent.RUBBLE_STONE_2, DebrisSoundGenerator::generateGravelLight, 0.9, false);
        recipe(SoundEvent.RUBBLE_STONE_3, DebrisSoundGenerator::generateGravelHeavy, 1, false);
        recipe(SoundEvent.RUBBLE_STONE_4, DebrisSoundGenerator::generateDustCloudHeavy, 0.9, false);
        recipe(SoundEvent.RUBBLE_WOOD_1, DebrisSoundGenerator::generateRubbleWood, 1, false);
        recipe(SoundEvent.RUBBLE_WOOD_2, DebrisSoundGenerator::generateSoftThudLight, 0.8, false);
        recipe(SoundEvent.RUNE_POWER, InstrumentSamples::renderShimmer, 1, true);
        recipe(SoundEvent.RUNNER_SHRIEK, SoundGenerators::generateOwlCall, 1.4, false);
        recipe(SoundEvent.SHOTGUN, SampleBank::generateClap, 1, false);
        recipe(SoundEvent.SHOTGUN_PUMP, SoundGenerators::generateRattle, 1, false);
        recipe(SoundEvent.SINGULARITY, AmbientSounds::generateDrone, 0.7, false);
        recipe(SoundEvent.SKY_BOOM, SoundSynth::renderSkyBoom, 1, false);
        recipe(SoundEvent.SNIPER, SampleBank::generateSnare, 1, false);
        recipe(SoundEvent.SNIPER_CHARGE, AmbientSounds::generateDrift, 1, true);
        recipe(SoundEvent.STAR_DING, SoundSynth::renderStarDing, 1, false);
        recipe(SoundEvent.STOMP, SoundGenerators::generateShortThud, 0.8, false);
        recipe(SoundEvent.STONE_BALL_SHATTER, DebrisSoundGenerator::generateStone, 1.2, false);
        recipe(SoundEvent.STONE_GRAB, DebrisSoundGenerator::generateGravelHeavy, 0.8, false);
        recipe(SoundEvent.STONE_SUCK_LOOP, SoundGenerators::generateSteamHiss, 1, true);
        recipe(SoundEvent.STONE_THROW, DebrisSoundGenerator::generateRubbleStone, 0.8, false);
        recipe(SoundEvent.SUPER_CHARGE, SoundSynth::renderBolt, 0.9, true);
        recipe(SoundEvent.SUPER_JUMP, InstrumentSamples::renderWhoosh, 0.7, false);
        recipe(SoundEvent.SWORD_SWING, InstrumentSamples::renderWhoosh, 1.4, false);
        recipe(SoundEvent.THUNDER, SoundTextures::generateThunder, 1, false);
        recipe(SoundEvent.TOWER_CREAK, AmbientSounds::generateForest, 1, false);
        recipe(SoundEvent.UI_CLICK, SampleBank::generateShaker, 1, false);
        recipe(SoundEvent.UI_HOVER, SoundEffects::generateClick, 1.6, false);
        recipe(SoundEvent.ULT_BEAM, InstrumentSynth::buildChoirTone, 0.8, false);
        recipe(SoundEvent.ULT_BLIZZARD, SoundTextures::generateRain, 1, false);
        recipe(SoundEvent.ULT_FOLKVANGR, InstrumentSynth::buildStringTone, 1.2, false);
        recipe(SoundEvent.ULT_MIRAGE, InstrumentSynth::buildFluteTone, 1, false);
        recipe(SoundEvent.ULT_OVERDRIVE, SoundSynth::renderBolt, 1.2, false);
        recipe(SoundEvent.ULT_READY, InstrumentSynth::buildFluteTone, 1.3, false);
        recipe(SoundEvent.ULT_SHATTER, DebrisSoundGenerator::generateIce, 0.8, false);
        recipe(SoundEvent.ULT_TITAN_DIVE, SoundTextures::generateWind, 0.8, false);
        recipe(SoundEvent.ULT_TITAN_IMPACT, DebrisSoundGenerator::generateBoom, 0.8, false);
        recipe(SoundEvent.ULT_TITAN_LEAP, InstrumentSamples::renderWhoosh, 0.6, false);
        recipe(SoundEvent.UNLOCK, InstrumentSynth::buildHarpTone, 1, false);
        recipe(SoundEvent.VALKYRIE_SCREAM, SoundGenerators::generateOwlCall, 1, false);
        recipe(SoundEvent.VICTORY, InstrumentSynth::buildStringTone, 1, false);
        recipe(SoundEvent.VOID_WARP, AmbientSounds::generateCrowd, 0.7, false);
        recipe(SoundEvent.VOLVA_RAISE, SoundTextures::generateFrogs, 1, false);
        recipe(SoundEvent.VOXEL_SHATTER, DebrisSoundGenerator::generateStone, 0.9, false);
        recipe(SoundEvent.WAVE_CLEAR, InstrumentSynth::buildBrassTone, 1.2, false);
        recipe(SoundEvent.WAVE_START, InstrumentSynth::buildBrassTone, 1, false);
        recipe(SoundEvent.WIND_GUST, SoundEffects::generateWind, 1, true);
        recipe(SoundEvent.WING_BEAT, SoundTextures::generateBirds, 1, false);
        recipe(SoundEvent.WOLF_HOWL, SoundTextures::generateOwl, 1, false);
        recipe(SoundEvent.WORM_BURST, SoundTextures::generateStream, 1, false);
        // Same generator as DEBRIS_HEAVY at speed 0.8, with its own seed.
        recipe(SoundEvent.WORM_RUMBLE, DebrisSoundGenerator::generateRumble, 0.8, false);
        recipe(SoundEvent.XP_TICK, SampleBank::generateTick, 1.3, false);
    }

    /**
     * True when the table has a line for this event.
     */
    static boolean hasRecipe(SoundEvent e) {
        return RECIPES[e.ordinal()] != null;
    }

    /** Renders one effect: its generator with the effect's own seed, at its speed, peak-normalised to 0.9. */
    static float[] render(SoundEvent e) {
        // An event without a recipe uses HIT's generator and speed, but still gets its own ordinal
        // for the seed below.
        Recipe recipe = RECIPES[hasRecipe(e) ? e.ordinal() : SoundEvent.HIT.ordinal()];
        // The seed, 7919 × ordinal + 17, depends only on the ordinal: ordinal 0 gets 17 and
        // ordinal 2 gets 15,855. Inserting an event into the enum shifts the seeds, and so the
        // sound, of every event after it.
        float[] raw = recipe.generator().apply(new Random(7919L * e.ordinal() + 17));
        // At speed 1 the raw array is used as is. Otherwise the output has raw.length / speed
        // frames, so 44,100 raw frames become 55,125 at 0.8 and 36,750 at 1.2.
        float[] out = recipe.speed() == 1 ? raw : new float[(int) (raw.length / recipe.speed())];
        // The out != raw test skips resampling when no new array was made.
        for (int i = 0; out != raw && i < out.length; i++) {
            double pos = i * recipe.speed();
            int k = (int) pos;
            // Past the last raw frame the interpolation heads toward 0. The position read never
            // passes raw.length - 1, so raw[k] always stays in bounds.
            float next = k + 1 < raw.length ? raw[k + 1] : 0;
            out[i] = (float) (raw[k] + (next - raw[k]) * (pos - k));
        }
        // DC is removed before normalising, so the 0.9 peak is measured on the centred signal.
        return Synth.normalize(Synth.removeDc(out), 0.9f);
    }

    /** Renders every effect, in ordinal order, on all cores or on this thread. */
    static float[][] prerender(boolean parallel) {
        // Each index writes only its own slot of fx, so the parallel stream needs no locking and
        // the array comes back in ordinal order either way. Each render also makes its own Random.
        SoundEvent[] all = SoundEvent.values();
        float[][] fx = new float[all.length][];
        IntStream range = IntStream.range(0, all.length);
        (parallel ? range.parallel() : range).forEach(i -> fx[i] = render(all[i]));
        return fx;
    }

    /**
     * The loop region of a held effect, null for one that plays once. The start lies between 20
     * and 45 % of the sample and the end between 60 and 85 %, where the two levels match best
     * (a longer loop wins a near tie); the crossfade is up to 0.1 s and the rest is the tail.
     */
    static LoopInfo loopInfo(SoundEvent e) {
        Recipe recipe = RECIPES[e.ordinal()];
        // Returns null for an event with no recipe (unlike render, which falls back to HIT) and
        // for a recipe without the loop flag.
        if (recipe == null || !recipe.loop()) return null;
        LoopInfo loop = LOOPS[e.ordinal()];
        if (loop == null) {
            // Renders the sample afresh, because render keeps no cache of its own.
            float[] s = render(e);
            // The chosen indexes are later divided by 1000 to give seconds, so each envelope index
            // is taken as one millisecond.
            double[] env = Analysis.envelope(s, 0.05);
            // The defaults of 30 and 80 % stand if the search below tests no pair.
            int n = env.length, bestA = (int) (0.3 * n), bestB = (int) (0.8 * n);
            double best = Double.MAX_VALUE;
            // Start candidates run from 20 to 45 % and end candidates from 60 to 85 % of the
            // envelope, testing every tenth index.
            for (int a = (int) (0.2 * n); a < 0.45 * n; a += 10) {
                for (int b = (int) (0.6 * n); b < 0.85 * n; b += 10) {
                    // Cost is the level gap in dB minus a bonus of 0.5 dB per whole envelope
                    // length the loop spans. With n = 1000, a = 200 and b = 800 at -12 and -12.2
                    // dB score 0.2 - 0.3 = -0.1, while a = 400 and b = 700 at equal levels score 0
                    // - 0.15 = -0.15, so the shorter but better-matched pair wins.
                    double cost = Math.abs(Analysis.toDb(env[a]) - Analysis.toDb(env[b])) - (b - a) * 0.5 / n;
                    // Strict less-than keeps the first pair tried on an exact tie, that is the
                    // lowest start and then the lowest end.
                    if (cost < best) {
                        best = cost;
                        bestA = a;
                        bestB = b;
                    }
                }
            }
            // Sample length in seconds at 44,100 frames a second; it is used only for the
            // crossfade.
            double seconds = s.length / 44_100.0;
            // The crossfade is a tenth of the sample's length, capped at 0.1 s: a 0.5 s sample
            // gives 0.05 s, and anything 1 s or longer gives 0.1 s. Every region made here has a
            // tail.
            loop = new LoopInfo(bestA / 1000.0, bestB / 1000.0, Math.min(0.1, 0.1 * seconds), true);
            LOOPS[e.ordinal()] = loop;
        }
        return loop;
    }

    // ------------------------------------------------------------------------ noise helpers

    /** A smooth bump: 0 outside [from, to], rising and falling as a sine arch inside. */
    static double window(double x, double from, double to) {
        // The endpoints count as outside, so x = from or x = to gives 0, and the midpoint gives 1.
        return x <= from || x >= to ? 0 : Math.sin(Math.PI * (x - from) / (to - from));
    }

    /** Noise band-passed around {@code hz}, decaying to a twentieth over {@code decay} seconds. */
    static float[] filteredNoise(Random r, double seconds, int hz, double decay) {
        // The noise is shaped by Synth.attackDecay, with 0.002 and 3 / decay as its arguments,
        // before the band-pass; a decay of 0.5 s hands it 6.
        return Synth.bandPass(Synth.modulatedNoise(r, seconds, t -> Synth.attackDecay(t, 0.002, 3 / decay)), hz, 1.5);
    }

    /** Steady noise band-passed around {@code hz}. */
    static float[] bandNoise(Random r, double seconds, int hz) {
        // Same band-pass as filteredNoise, but with a flat envelope of 1.
        return Synth.bandPass(Synth.modulatedNoise(r, seconds, t -> 1), hz, 1.5);
    }

    /** Steady noise above {@code hz}. */
    static float[] hiss(Random r, double seconds, int hz) {
        // A flat envelope, high-passed at hz with 0.7 as the filter's other setting.
        return Synth.highPass(Synth.modulatedNoise(r, seconds, t -> 1), hz, 0.7);
    }

    /** A short white-noise burst, falling to silence over {@code seconds}. */
    static float[] noiseBurst(Random r, double seconds) {
        // Cubic fall: the gain is 1 at t = 0, 0.125 half way through and 0 at t = seconds.
        return Synth.modulatedNoise(r, seconds, t -> Math.pow(1 - t / seconds, 3));
    }
}
