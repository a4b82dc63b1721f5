/*
 * Fills the shared per-instrument parameter arrays in SoundParams and renders procedural sound
 * effects as float sample buffers. initInstrumentTable writes envelope, pitch, modulation, volume,
 * tail and looping settings into static arrays indexed by each Instrument's ordinal, so every
 * entry is tied to the enum's declaration order. Each render method starts from a silent buffer,
 * synthesizes layers with Synth and Resonance helpers that draw on the caller's Random, normalizes
 * most layers before mixing them in, then normalizes and saturates the sum. Most renderers add a
 * reverb tail before a final fadeInOut; renderAlarm and renderBurst return their mix without
 * reverb.
 */
package org.example.audio;

import static java.lang.Math.PI;
import static java.lang.Math.exp;
import static java.lang.Math.sin;
import static org.example.audio.Resonance.*;
import static org.example.audio.SoundParams.*;
import static org.example.audio.Synth.*;

import java.util.Random;

/**
 * Instrument parameter table and procedural sample renderers.
 * Each renderer layers Synth helpers, normalizing every layer before mixing.
 */
final class InstrumentSamples {

  /**
   * Every member is static, so the private constructor keeps the class from being instantiated.
   */
  private InstrumentSamples() { }

  /** Sets envelope, pitch, modulation, looping and output gain for each instrument. */
  static void initInstrumentTable() {
    // baseGain  stages  decayRate  pitch
    setEnvelope(SoundParams.Instrument.HAMMER_THROW,   0.10f, 3, 0.10f, 120f);
    // Columns follow the header comment above: base gain, stage count, decay rate and pitch.
    setEnvelope(SoundParams.Instrument.HAMMER_STRIKE,  0.10f, 3, 0.10f, 420f);
    setEnvelope(SoundParams.Instrument.RING_BLADE,     0.04f, 6, 0.30f, 110f);
    setEnvelope(SoundParams.Instrument.FROST_BLAST,    0.10f, 3, 0.20f, 120f);
    setEnvelope(SoundParams.Instrument.ICE_SHATTER,    0.06f, 4, 0.20f, 170f);
    // FLAME_LOOP has zero base gain and zero decay; it is one of the two instruments marked
    // looping below and the only one given a tail gain.
    setEnvelope(SoundParams.Instrument.FLAME_LOOP,     0.00f, 4, 0.00f,  70f);
    setEnvelope(SoundParams.Instrument.MINE_LAUNCH,    0.10f, 3, 0.15f, 130f);
    setEnvelope(SoundParams.Instrument.BOW_RELEASE,    0.08f, 3, 0.10f, 110f);
    // RUNE_POWER keeps its full 0.30 attack gain because it is left out of the capping loop below.
    setEnvelope(SoundParams.Instrument.RUNE_POWER,     0.30f, 2, 0.00f, 200f);
    setEnvelope(SoundParams.Instrument.AXE_SWING,      0.05f, 4, 0.15f,  70f);
    setEnvelope(SoundParams.Instrument.AXE_HIT,        0.04f, 4, 0.20f, 120f);
    setEnvelope(SoundParams.Instrument.AXE_QUAKE,      0.20f, 2, 0.00f, 520f);

    // Cap the attack gain of these instruments at 0.02
    for (SoundParams.Instrument inst : new SoundParams.Instrument[]{
            SoundParams.Instrument.HAMMER_THROW,
            SoundParams.Instrument.HAMMER_STRIKE,
            SoundParams.Instrument.RING_BLADE,
            SoundParams.Instrument.FROST_BLAST,
            SoundParams.Instrument.ICE_SHATTER,
            SoundParams.Instrument.MINE_LAUNCH,
            SoundParams.Instrument.BOW_RELEASE,
            SoundParams.Instrument.AXE_SWING,
            SoundParams.Instrument.AXE_HIT,
            SoundParams.Instrument.AXE_QUAKE
    }) {
      // This must run after every setEnvelope call, because setEnvelope copies the full gain into
      // attackGain and would undo the cap. Each listed instrument has a base gain of at least
      // 0.04, so each ends at 0.02: HAMMER_THROW goes from 0.10 to 0.02 and AXE_HIT from 0.04 to
      // 0.02.
      attackGain[inst.ordinal()] = Math.min(baseGain[inst.ordinal()], 0.02f);
    }

    // Modulation presets
    setModulation(SoundParams.Instrument.HAMMER_STRIKE, 6.0f, 0.30f, 0.0f);
    // The fade argument is 0 in every preset here.
    setModulation(SoundParams.Instrument.ICE_SHATTER,   3.0f, 0.15f, 0.0f);
    setModulation(SoundParams.Instrument.RUNE_POWER,    5.0f, 0.60f, 0.0f);
    setModulation(SoundParams.Instrument.AXE_QUAKE,     10f, 0.5f, 0.0f);
    // The integer depth 3 widens to 3.0f, the same as the float literals on the other calls.
    setModulation(SoundParams.Instrument.AXE_HIT,       3,  0.10f, 0.0f);

    // Volume per instrument
    volume[SoundParams.Instrument.AXE_QUAKE.ordinal()] = 0.85f;
    // The volume array is written only for AXE_QUAKE, AXE_HIT, HAMMER_STRIKE and RUNE_POWER.
    volume[SoundParams.Instrument.AXE_HIT.ordinal()]   = 0.70f;

    // Tail gain for FLAME_LOOP
    tailGain[SoundParams.Instrument.FLAME_LOOP.ordinal()] = 0.15f;

    volume[SoundParams.Instrument.HAMMER_STRIKE.ordinal()] = 0.85f;
    volume[SoundParams.Instrument.RUNE_POWER.ordinal()]    = 0.85f;

    // Looping instruments
    looping[SoundParams.Instrument.RUNE_POWER.ordinal()]   = true;
    // Marking a loop here has no effect on the render methods below, which always return a finite
    // buffer.
    looping[SoundParams.Instrument.FLAME_LOOP.ordinal()]   = true;
  }

  /**
   * Writes one instrument's slot in each of five parallel arrays. It resets attackGain to the full
   * gain, so calling initInstrumentTable again reapplies the cap instead of stacking it.
   */
  private static void setEnvelope(
          SoundParams.Instrument inst, float gain, int stages, float decay, float pitch) {

    int i = inst.ordinal();
    baseGain[i]   = gain;
    attackGain[i] = gain;
    SoundParams.stages[i] = stages;
    decayRate[i]  = decay;
    SoundParams.pitch[i] = pitch;
  }

  /**
   * Writes one instrument's slot in each of the three modulation arrays; instruments never passed
   * here keep whatever those arrays already hold.
   */
  private static void setModulation(
          SoundParams.Instrument inst, float depth, float speed, float fade) {

    int i = inst.ordinal();
    modDepth[i] = depth;
    modSpeed[i] = speed;
    modFade[i]  = fade;
  }

  /** Metallic hit with resonance and spark layers. */
  static float[] renderStrike(final Random rng) {
    // The body layer lasts 0.30 s, so the later layers and the fade fill the rest of the 0.9 s
    // buffer.
    double duration = 0.9;
    float[] out = silence(duration);
    // Body
    float[] body = resonate(rng, 0.30, 160.0, 12.0);
    mixIn(out, normalize(body, 1.0f), 0.00, 0.70);
    // Metallic
    float[] sparks = Synth.render(duration,
            (t, fade) -> randomSample(rng) * smoothstep(t / 0.06) * exp(-t * 2.8) * (0.55 + 0.45 * sin(2.0 * Math.PI * 11.0 * t)));
    // Sparks are noise that ramps in over 60 ms and decays as exp(-2.8t). The sine factor makes
    // the amplitude wobble at 11 Hz between 0.10 and 1.00. The cutoff curve starts at 820 Hz and
    // settles toward 520 Hz.
    float[] metallic = stateVariableFilter(sparks, 2, t -> 520 + 300 * exp(-t * 3.0), 1.2);
    mixIn(out, normalize(metallic, 1.0f), 0.01, 0.80);
    // Tiny noise layer
    float[] rough = crackle(rng, duration, t -> 220 * Math.exp(-t * 3.0), 0.002);
    mixIn(out, normalize(highPass(rough, 2500, 0.7), 1.0f), 0.00, 0.30);
    // Click & gentle pitch-drop
    mixIn(out, normalize(chirp(0.20, 70, 0.30, 14.0), 1.0f), 0.00, 0.40);
    // Dry attack, subtle tail color
    fadeOut(out, 0.20);
    // The result of this call is not kept, so reverb reads out as these calls leave it.
    saturate(normalize(out, 1.0f), 1.6);
    float[] tail = Synth.reverb(out, 0.8, 0.7, 0.12, 0.15);
    return fadeInOut(tail, 0, 60);
  }

  /** Low resonant drones and sub content. */
  static float[] renderRumble(final Random rng) {
    // The first 0.9 s is built in out, then copied into a 2.8 s tail buffer that carries the long
    // drones.
    double duration = 2.8;
    float[] out = silence(0.9);
    float[] body = windNoise(rng, 0.0012, 220);
    mixIn(out, normalize(body, 1f), 0f, 1.1);
    mixIn(out, normalize(resonate(rng, 0.5, 170.0, 9.0), 1f), 0.003, 0.9);
    // Each resonate overload takes a different argument list; layers are matched by position, not
    // by name.
    mixIn(out, normalize(resonate(rng, 0.5, 70.0, 280, 0.003, 7.0, 3.0), 1f), 0.004, 0.6);
    mixIn(out, normalize(resonate(rng, 0.4, 150.0, 900, 0.002, 10.0, 4.0), 1f), 0.003, 0.55);
    mixIn(out, normalize(highPass(crackle(rng, 0.6, t -> 900 * exp(-t * 7.0), 0.0015), 1800, 0.7), 1f), 0f, 0.55);
    // Saturating here, before the thump is added, drives the noise and resonance layers hard (2.4)
    // while the thump goes only through the milder 1.2 stage.
    saturate(normalize(out, 1f), 2.4);

    // Thump
    mixIn(out, resonate(0.6, 46.0, 0.5, 8.0, 2.2), 0.005, 0.8);
    // The thump is mixed without its own normalize, so its level relative to the other layers
    // depends on what resonate returns.
    saturate(normalize(out, 1f), 1.2);
    // Long, soft tail
    float[] tail = silence(duration);
    mixIn(tail, out, 0, 1.0);
    mixIn(tail, normalize(resonate(rng, duration, 180.0, 0.08, 1.6, 2.5), 1f), 0.05, 0.45);

    mixIn(tail, normalize(resonate(rng, duration, 20, 0.05, 1.2, 2, 1.2, 0.6, 4.0, 0.7), 1f), 0.0, 0.20);

    // This layer is derived from the first half second of the finished core mix and is mixed in at
    // full gain without normalizing.
    mixIn(tail, resonate(rng, truncate(out, 0.5), new double[]{0.35, 0.8}, new double[]{0.25, 0.14}, new double[]{1500, 800}), 0.0, 1.0);

    // Fading the tail before reverb keeps the reverb from being fed an abrupt stop at 2.8 s.
    fadeOut(tail, 0.6);
    float[] tailW = reverb(tail, 1.3, 1.5, 0.16, 0.45);
    return fadeInOut(tailW, 0, 150);
  }

  /** Bell with overtones and a soft strike. */
  static float[] renderBell(final Random rng) {
    double duration = 0.6;
    // Only the first three rows of the returned voices are passed to addResonance below.
    final double[][] partials = doubleVoices(new double[]{1720, 2890, 4130, 5570}, new double[]{0.35, 0.28, 0.200, 0.14}, new double[]{1.0, 0.80, 0.60, 0.40}, new double[]{9.0, 13.0, 17.0, 23.0});
    float[] out = silence(duration);
    // Core bell with gentle body
    mixIn(out, normalize(addResonance(bell(rng, 0.0006, 12000.0, 1.0), duration, partials[0], partials[1], partials[2]), 1.0f), 0.00, 0.55);
    // Soft mallet noise
    float[] mallet = Synth.render(duration,
            (t, fade) -> randomSample(rng) * smoothstep(t / 0.020) * exp(-t * 6.0) * (0.50 + 0.50 * sin(2.0 * Math.PI * 34.0 * t)));
    // The cutoff falls linearly from 1400 Hz at the start to 1100 Hz at the 0.6 s end.
    float[] malletHp = stateVariableFilter(mallet, 2, t -> 1400 - 500 * t, 1.5);
    mixIn(out, normalize(malletHp, 1.0f), 0.00, 0.60);
    // Filtered noise
    mixIn(out, normalize(bandPass(modulatedNoise(rng, 0.12, t -> attackDecay(t, 0.004, 25)), 800.0, 0.8), 1.0f), 0.00, 0.35);
    // Tap
    mixIn(out, normalize(chirp(0.08, 140.0, 0.20, 40.0), 1.0f), 0.00, 0.20);
    fadeOut(out, 0.25);
    saturate(normalize(out, 1.0f), 1.4);
    float[] tail = Synth.reverb(out, 0.6, 0.5, 0.10, 0.10);
    return fadeInOut(tail, 0, 40);
  }

  /** Whoosh with swept noise and swirl layers. */
  static float[] renderWhoosh(final Random rng) {
    // A short whoosh: a swept noise wipe, a resonated tonal layer, a resonant flutter swirl and
    // high-passed crackle.
    double duration = 0.9;
    float[] out = silence(duration);
    // The noise fades in over 30 ms, then decays as exp(-4.5t), down to about 0.07 at 0.6 s.
    float[] sweep = modulatedNoise(rng, duration, t -> smoothstep(t / 0.030) * Math.exp(-t * 4.5));
    // The cutoff sweeps from 4200 Hz down to 2600 Hz by 0.6 s and holds at 2600 Hz for the
    // remaining 0.3 s.
    float[] wipe = stateVariableFilter(sweep, 2, t -> 4200 - 1600 * Math.min(1.0, t / 0.6), 0.8);
    mixIn(out, normalize(wipe, 1.0f), 0.00, 0.60);
    float[] tonal = modulatedNoise(rng, 0.40, t -> attackDecay(t, 0.010, 12.0));
    mixIn(out, normalize(resonate(tonal, 240.0), 1.0f), 0.00, 0.70);
    // The chopping rate starts at 90 and falls as exp(-3t), reaching about 15 by the 0.6 s point.
    float[] flutter = choppedNoise(rng, 0.70, t -> 90.0 * exp(-t * 3.0), 0.60);
    float[] swirl = addResonance(flutter, 0.8, new double[]{3100.0, 4700.0, 6900.0}, new double[]{0.040, 0.030, 0.020}, new double[]{1, 0.7, 0.5});
    mixIn(out, normalize(swirl, 1.0f), 0.030, 0.35);
    float[] scr = crackle(rng, 0.6, t -> 300 * exp(-t * 5.0), 0.001);
    mixIn(out, normalize(highPass(scr, 3000.0, 0.7), 1.0f), 0.020, 0.25);
    saturate(normalize(out, 1.0f), 1.4);
    float[] tail = Synth.reverb(out, 0.9, 0.8, 0.14, 0.20);
    return fadeInOut(tail, 0, 60);
  }

  /** Gentle chime: soft-onset bell, airy shimmer, short tail. */
  static float[] renderChime(final Random rng) {
    double duration = 1.3;
    float[] out = silence(duration);
    // Air
    float[] air = windNoise(rng, 0.0008, 350);
    mixIn(out, normalize(air, 1f), 0f, 1.0);
    // Bell partials
    double[] partials = {2300, 3500, 5200, 7100};
    double[] tones    = {0.25, 0.20, 0.15, 0.10};
    double[] shape    = {1.0, 0.8, 0.6, 0.4};
    // The bell excitation uses a 0.8 ms attack and fast decay over 0.12 s, shorter than the 0.9 s
    // resonance it drives.
    float[] bellEnv   = steppedNoise(rng, 0.12, t -> attackDecay(t, 0.0008, 22), 30);
    float[] bell      = addResonance(bellEnv, 0.9, partials, tones, shape);
    mixIn(out, normalize(bell, 1f), 0f, 0.8);
    // Fundamental body
    float[] body = resonate(rng, 0.35, t -> attackDecay(t, 0.001, 12), 3.0, 60);
    mixIn(out, normalize(body, 1f), 0f, 0.6);
    // Shimmer (delayed)
    float[] sleigh = choppedNoise(rng, 1.1, t -> 40.0 * exp(-t * 2.5) * smoothstep((t - 0.05) / 0.10), 0.8);
    float[] shimmer = addResonance(sleigh, 1.2, new double[]{3900,5600,8100}, new double[]{0.080,0.060,0.040}, new double[]{1,0.7,0.5});
    mixIn(out, normalize(shimmer, 1f), 0.040, 0.35);
    // Tiny tap
    float[] tap = resonate(0.35, 60.0, 0.40, 12.0, 1.8);
    // The tap is mixed without normalizing, like the thump layers in the other renderers.
    mixIn(out, tap, 0.004, 0.50);
    // Saturation comes before fadeOut here, the reverse of renderStrike and renderBell.
    saturate(normalize(out, 1f), 1.8);
    fadeOut(out, 0.30);
    float[] tail = Synth.reverb(out, 1.0, 1.0, 0.15, 0.25);
    return fadeInOut(tail, 0, 80);
  }

  /** Alarm: siren with buzz and click layers; dry. */
  static float[] renderAlarm(final Random rng) {
    double duration = 4.2;
    // Siren envelope: soft onset, release after 3.45 s
    Synth.Curve sirenEnv = t -> {
      double a = smoothstep(t / 0.15);
      // Once release starts at 3.45 s, the envelope falls as exp(-6(t-3.45)); at the 4.2 s end it
      // is exp(-4.5), about 0.011 of its level.
      double r = t > 3.45 ? Math.exp(-(t - 3.45) * 6.0) : 1.0;
      return a * r;
    };
    // The siren, buzz and click layers all share sirenEnv, so they start and release together.
    float[] siren = resonate(rng, duration, sirenEnv, 1900.0, 1500.0, 5.0, 11.0);
    // Buzz
    float[] trem = modulatedNoise(rng, duration, sirenEnv);
    float[] buzz = resonate(trem, 220);
    // Click
    float[] click = highPass(crackle(rng, duration, t -> 140.0 * sirenEnv.at(t), 0.002), 1400.0, 0.7);

    // Sum — NORMALIZE EACH LAYER FIRST
    float[] out = silence(duration);
    mixIn(out, normalize(siren, 1f), 0f, 0.90);
    mixIn(out, normalize(buzz,   1f), 0f, 0.60);
    mixIn(out, normalize(click,  1f), 0f, 0.25);
    // An extra 0.3 s noise hit, resonated at 300 Hz, marks the alarm's start, separate from the
    // 4.2 s siren envelope.
    mixIn(out, normalize(resonate(modulatedNoise(rng, 0.3, t -> attackDecay(t, 0.010, 14.0)), 300), 1f), 0, 0.50);
    saturate(normalize(out, 1f), 1.3);
    // With no fadeOut or reverb, the mix is returned after saturation and fadeInOut.
    return fadeInOut(out, 0, 20);
  }

  /**
   * Gentle snap with warm resonance, shimmer layers, and a short tail.
   *
   * <p>Layers:
   * <ul>
   *   <li>Warm resonance body</li>
   *   <li>Quick snap just after 0s</li>
   *   <li>Light air</li>
   *   <li>Tone accent, bell shimmer, hiss and a late bell chime</li>
   * </ul>
   */
  static float[] renderPluck(final Random rng) {
    double duration = 0.70;
    float[] out = silence(duration);

    // 1) Warm body
    float[] body = resonate(rng, 0.25, 200.0, 18.0);
    mixIn(out, normalize(body, 1f), 0.00, 0.90);

    // 2) Snap/pop at ~0s
    float[] press = resonate(rng, 0.30, 110.0, 520.0, 0.002, 16.0, 4.0);
    // The snap is the only layer here with a third mixIn argument of 0.002; the body and air
    // layers use 0.
    mixIn(out, normalize(press, 1f), 0.002, 0.80);

    // 3) Air
    float[] air = windNoise(rng, 0.0008, 500);
    mixIn(out, normalize(air, 1f), 0.00, 0.35);

    // 4) Small tone accent
    float[] tone = Synth.chirp(0.25, 85, 0.50, 18.0);
    mixIn(out, normalize(tone, 1f), 0.00, 0.60);

    // 5) Shimmer bell
    float[] shimmer = addResonance(bell(rng, 0.0010, 5000, 0.80), 0.40, new double[]{420, 1030, 1720}, new double[]{0.12, 0.08, 0.05}, new double[]{1.0, 0.6, 0.4});
    mixIn(out, normalize(shimmer, 1f), 0.00, 0.45);

    // 6) Hiss
    float[] hiss = bandPass(modulatedNoise(rng, 0.20, t -> attackDecay(t, 0.005, 16)), 1200.0, 1.0);
    mixIn(out, normalize(hiss, 1f), 0.010, 0.30);

    // 7) Late bell chime
    float[] strumBell = addResonance(bell(rng, 0.0005, 9000, 1.0), 0.1, new double[]{2600, 3900}, new double[]{0.03, 0.02}, new double[]{1.0, 0.6});
    // This chime is mixed with a third argument of 0.300, far larger than the other layers' values
    // of 0 to 0.010, matching the late-chime label above.
    mixIn(out, normalize(strumBell, 1f), 0.300, 0.25);

    // Saturate + light tail
    saturate(normalize(out, 1f), 1.6);
    float[] tail = Synth.reverb(out, 0.7, 0.5, 0.12, 0.10);
    return fadeInOut(tail, 0, 40);
  }

  /**
   * Resonant drone with a chirp, a filtered hit and a snare-like noise layer; short tail.
   */
  static float[] renderDrone(final Random rng) {
    double duration = 0.70;
    float[] out = silence(duration);

    // Drone
    float[] drone = addResonance(bell(rng, 0.0030, 3000.0, 0.50), 0.50, new double[]{98, 196, 294, 410}, new double[]{0.18, 0.12, 0.08, 0.05}, new double[]{1.0, 0.7, 0.45, 0.30});
    // The first three partials are 1, 2 and 3 times 98 Hz; 410 Hz is not a multiple of 98, which
    // adds some inharmonic color.
    mixIn(out, normalize(drone, 1f), 0f, 0.90);

    // Sky chirp
    float[] sky = chirp(0.12, 120.0, 0.30, 30.0);
    mixIn(out, normalize(sky, 1f), 0f, 0.40);

    // Little hit
    float[] perc = modulatedNoise(rng, 0.45, t -> smoothstep(t / 0.020) * exp(-t * 7.0));
    // The cutoff falls from 1800 Hz to 600 Hz over the first 0.4 s and stays at 600 Hz after that.
    float[] percHp = stateVariableFilter(perc, 2, t -> 1800.0 - 1200.0 * Math.min(1.0, t / 0.4), 1.3);
    mixIn(out, normalize(percHp, 1f), 0.01, 0.60);

    // Snare response
    float[] snarePnk = modulatedNoise(rng, 0.50, t -> attackDecay(t, 0.02, 7.0));
    // The cutoff rises from 5200 Hz to 7000 Hz by 0.3 s and holds there.
    float[] snareHp = stateVariableFilter(snarePnk, 2, t -> 5200 + 1800 * Math.min(1.0, t / 0.3),3.0);
    mixIn(out, normalize(snareHp, 1f), 0.02, 0.25);
    saturate(normalize(out, 1f), 1.5);

    // Tail wash
    float[] tail = Synth.reverb(out, 0.7, 0.6, 0.12, 0.12);
    return fadeInOut(tail, 0, 40);
  }

  /**
   * Deep, wide bell wash:
   * - Low and bright partials over a wide spectrum
   * - Resonant body layers, a noise wash and a delayed crackle
   * - Long reverb tail
   */
  static float[] renderShimmer(final Random rng) {
    double d = 2.6;

    float[] out = silence(d);

    // Resonance voices
    double[][] v = Synth.doubleVoices(
            new double[]{  92,  231,  377,  598,  861, 1213 }, // Hz
            new double[]{ 2.0, 1.6, 1.2, 0.90, 0.70, 0.50 },
            new double[]{ 0.50, 0.90, 1.00, 0.90, 0.70, 0.50 },
            new double[]{ 0.70, 1.30, 2.10, 3.20, 4.10, 5.30 });

    // addResonance
    mixIn(out, normalize(addResonance(bell(rng, 0.004, 3000.0, 0.40), d, v[0], v[1], v[2]), 1f), 0.0, 1.0);
    mixIn(out, normalize(resonate(rng, 0.6, 120.0, 700.0, 0.003, 6.0, 3.0), 1f),  0.003, 0.50);
    // Like the thump in renderRumble, this resonance is mixed without normalizing.
    mixIn(out, resonate(0.6, 44.0, 0.5, 7.0, 2.0),  0.004, 0.50);
    mixIn(out, normalize(resonate(rng, 0.50, 150.0, 8.0), 1f),  0.00, 0.60);
    // Filtered noise wash

    float[] wash = normalize(stateVariableFilter(modulatedNoise(rng, 1.4, t -> attackDecay(t, 0.05, 2.6)), 2, t -> 900 + 2600 * Math.min(1.0, t / 1.2),1.1), 1f);
    mixIn(out, wash, 0.00, 0.30);
    mixIn(out, normalize(highPass(crackle(rng, 1.20, t -> 200 * Math.exp(-t * 3), 0.0015), 3000, 0.7), 1f), 0.020, 0.20);
    saturate(normalize(out, 1f), 1.5);
    // The fade runs before the 1.4 s reverb, so the reverb receives an already tapered signal.
    fadeOut(out, 0.60);
    float[] verb = reverb(out, 1.4, 1.8, 0.20, 0.50);
    return fadeInOut(verb, 0, 120);
  }

  /** A fierce explosion burst: short, aggressive, defined body and edge. */
  static float[] renderBurst(final Random rng) {
    double duration = 0.50;
    float[] out = silence(duration);
    // Rises over the first 0.32 s, then decays quickly
    Synth.Curve envExplosion = t -> {
      // arch peaks at t = 0.16 s, where the value is sin(π/2) = 1, and is back near zero at 0.32
      // s; the min clamps the phase at π after that.
      double arch = sin(PI * Math.min(1.0, t / 0.320));
      // gate is 1 until 0.32 s, then decays as exp(-20(t-0.32)), about 0.03 at the 0.495 s mark.
      double gate = (t < 0.320) ? 1.0 : exp(-(t - 0.320) * 20.0);
      return arch * gate;
    };

    float[] noise = modulatedNoise(rng, duration, envExplosion);
    float[] body = stateVariableFilter(noise, 2, t -> 300 + 900 * sin(PI * Math.min(1.0, t / 0.320)),1.1);
    mixIn(out, normalize(body, 1f), 0f, 1.0);

    // Squaring the envelope narrows the bright layer around the peak: at 0.08 s, arch is about
    // 0.71 but the square is 0.5.
    float[] noiseHigh = modulatedNoise(rng, duration, t -> envExplosion.at(t) * envExplosion.at(t));
    // The bright band's cutoff follows the same arch from 1600 Hz up to 3000 Hz at 0.16 s; the
    // body filter above spans 300 Hz to 1200 Hz.
    float[] bodyHighPass = stateVariableFilter(noiseHigh, 2, t -> 1600 + 1400 * sin(PI * Math.min(1.0, t / 0.320)),3.0);
    mixIn(out, normalize(bodyHighPass, 1f), 0f, 0.30);

    // boom is a fresh noise draw with the same envelope, so the thump does not reuse the samples
    // behind body.
    float[] boom = modulatedNoise(rng, duration, envExplosion);
    float[] thump = resonate(boom, 160.0);
    mixIn(out, normalize(thump, 1f), 0f, 0.50);

    saturate(normalize(out, 1f), 1.3);
    // renderBurst passes 1 as the second fadeInOut argument; every other renderer here passes 0.
    return fadeInOut(out, 1, 20);
  }

  /** Deep thud: rounded hit, soft rumble, and muted ring. */
  static float[] renderThud(final Random rng) {
    double duration = 0.7;
    float[] out = silence(duration);
    // Muffled attack
    mixIn(out, normalize(windNoise(rng, 0.0008, 400), 1f), 0f, 0.80);
    // The rumble is resonated noise starting at 90 Hz and mixed with a third argument of 0.002.
    float[] rum = resonate(rng, 0.30, 90.0, 400, 0.002, 18.0, 5.0);
    mixIn(out, normalize(rum, 1f), 0.002, 0.90);
    // Short damped body
    float[] body = resonate(rng, 0.25, t -> attackDecay(t, 0.001, 18.0), 2.0, 50);
    mixIn(out, normalize(body, 1f), 0f, 0.60);
    // Tiny bell damp
    float[] b = bell(rng, 0.0010, 6000.0, 0.8);
    // Three partials at 610, 1480 and 2630 Hz form a muted ring, mixed quietly at 0.30.
    mixIn(out, normalize(addResonance(b, 0.4, new double[]{610, 1480, 2630}, new double[]{0.12, 0.08, 0.05}, new double[]{1.0, 0.6, 0.35}), 1f), 0f, 0.30);
    float[] tap = resonate(0.3, 62.0, 0.4, 16.0, 1.8);
    // The tap is added unnormalized, so its loudness comes straight from resonate.
    mixIn(out, tap, 0.003, 0.55);
    saturate(normalize(out, 1f), 2.0);
    float[] tail = Synth.reverb(out, 0.8, 0.6, 0.12, 0.15);
    return fadeInOut(tail, 0, 60);
  }

  /**
   * Deep gong: body, strike and thump, then a long multi-layer tail with metal tinkle,
   * mallet, harmonic sparkle, crackle and a reverb.
   */
  static float[] renderGong(final Random rng) {
    double duration = 3.4;
    // Core body
    float[] out = silence(1.0);
    mixIn(out, normalize(windNoise(rng, 0.0016, 160), 1f), 0f, 1.10);
    float[] drone = resonate(rng, 0.7, 140.0, 6.0);
    mixIn(out, normalize(drone, 1f), 0.003, 1.00);
    float[] sub = resonate(rng, 0.7, 55.0, 240, 0.004, 5.0, 2.5);
    mixIn(out, normalize(sub, 1f), 0.004, 0.80);
    // Strike
    float[] hit = resonate(rng, 0.8, t -> attackDecay(t, 0.002, 4.0), 8.0, 160);
    mixIn(out, normalize(hit, 1f), 0f, 0.70);
    // A strong first saturation of 2.6 shapes the body and strike; the thump added next only
    // passes through the milder 1.25 stage.
    saturate(normalize(out, 1f), 2.6);
    // Thump
    mixIn(out, resonate(0.9, 38.0, 0.6, 5.0, 2.4), 0.006, 1.00);
    saturate(normalize(out, 1f), 1.25);
    // Long tail carrying the body
    float[] ring = silence(duration);
    // Copying the core into the longer buffer at full gain keeps the body under every tail layer.
    mixIn(ring, out, 0.0, 1.0);
    // Metal tinkle, filtered with a falling cutoff
    float[] metal = resonate(
            rng,
            1.6,
            t -> smoothstep(t/ 0.05) * Math.exp(-t* 1.6),
            6.0,
            140
    );
    // This is the only filter call in this class with 0 as its second argument; the others pass 2.
    // The cutoff starts at 2800 Hz and drops to about 670 Hz by the 1.6 s end of the metal layer.
    float[] metalBp = stateVariableFilter(
            metal,
            0,
            t -> 2500.0 * Math.exp(-t * 1.2) + 300.0,
            0.7
    );
    mixIn(ring, normalize(metalBp, 1f), 0.04, 0.55);
    // Mallet
    float[] mallet = resonate(rng, duration, 160.0, 0.05, 1.3, 2.0);
    mixIn(ring, normalize(mallet, 1f), 0.02, 0.60);
    // Harmonic sparkle
    float[] air = resonate(rng, duration, 70, 0.3, 2.4, 3, 1.3, 0.6, 5.0, 0.85);
    mixIn(ring, normalize(air, 1f), 0, 0.40);
    // Subtle broadband crackle (very low)
    float[] crack = pulse(rng, duration, t -> attackDecay(t, 0.2, 1.5));
    mixIn(ring, normalize(crack, 1f), 0.0, 0.06);
    // The ticks are derived from the first 0.7 s of the finished core and mixed at full gain
    // without normalizing.
    float[] tick = resonate(rng, truncate(out, 0.7), new double[]{0.45, 1.0, 1.6}, new double[]{0.30, 0.20, 0.10}, new double[]{1300, 800, 500});
    mixIn(ring, tick, 0.00, 1.00);
    fadeOut(ring, 0.8);
    // The gong uses the longest reverb and final fade in this class: 200, against 40 to 150 in the
    // other renderers.
    float[] tail = Synth.reverb(ring, 1.6, 2, 0.16, 0.70);
    return fadeInOut(tail, 0, 200);
  }
}
