/*
 * Builds each music track as a StereoBuffer by placing pitched, panned notes into it. A recipe
 * creates a Score, which holds the buffer, a Random seeded from the track's seed and a loop flag.
 * It builds its tones through Score.tone, which draws from that same Random, then places notes
 * through Score.note, and any melodic choices draw from the Random after the tones. Every draw
 * comes from one stream in code order, so moving a tone build or a draw shifts all later choices.
 * The shared helpers lay out chords, arpeggios, drum patterns and one-shot phrases, and boss and
 * menu sum two of them frame by frame.
 */
package org.example.audio;

import java.util.Random;
import java.util.function.Function;

import org.example.audio.StereoBuffers.StereoBuffer;

/**
 * The music's recipes: each writes one track (a loop of whole bars, or a one-shot stinger) from
 * its seed with the tones of {@link InstrumentSynth}, over a four-bar progression in a minor key
 * at 120 beats a minute (one bar is two seconds).
 */
final class MusicScores {

    /**
     * BAR is fixed at 88,200 frames rather than worked out from RATE, so it is two seconds only at
     * 44,100 frames a second; BEAT is a quarter of it, 22,050 frames. Note starts are placed in
     * frames of BAR and BEAT, while note lengths are given in seconds and converted through RATE.
     */
    private static final int BAR = 88_200, BEAT = BAR / 4, RATE = Effects.RATE;
    /** Chord roots of the progression in semitones: i, VI, III, VII. */
    private static final int[] ROOTS = {0, -4, 3, -2};
    /**
     * Triads and scale as semitone offsets from a chord root; SCALE is the natural minor scale.
     */
    private static final int[] MINOR = {0, 3, 7}, MAJOR = {0, 4, 7}, SCALE = {0, 2, 3, 5, 7, 8, 10};

    private MusicScores() { }

    /** A track being written: its buffer, its random, and whether notes past the end wrap round. */
    private static final class Score {
        final StereoBuffer out;
        final Random rng;
        /**
         * With loop set, a note running past the buffer end wraps to its start, so the tails of
         * the last bars sound over the first ones when the track repeats; without it the note is
         * cut off.
         */
        final boolean loop;

        Score(long seed, int frames, boolean loop) {
            out = new StereoBuffer(frames);
            rng = new Random(seed);
            this.loop = loop;
        }

        /**
         * Builds the tone with this score's Random, so its draws come before any the recipe makes
         * afterwards, and scales it to a peak of 1 so note gains act on a common level.
         */
        float[] tone(Function<Random, float[]> build) {
            return Synth.normalize(build.apply(rng), 1f);
        }

        /** One note: the tone shifted by {@code semis}, cut to {@code seconds} with a short release, panned. */
        void note(float[] tone, int semis, long at, double seconds, double gain, double pan) {
            // Playback speed for the pitch shift: +12 semitones reads twice as fast, -12 at half
            // speed, -5 at about 0.749.
            double speed = Math.pow(2, semis / 12.0);
            // The cap keeps the interpolation's read of tone[k + 1] in bounds. With a 44,100-frame
            // tone at -12 semitones, a 2-second note at 44,100 frames a second asks for 88,200
            // frames and gets (44,100 - 2) / 0.5 = 88,196.
            int len = (int) Math.min(seconds * RATE, (tone.length - 2) / speed);
            // The release covers at most half the note and at most 2,205 frames, and at least 1
            // frame so the ramp never divides by zero; a 1,000-frame note fades over its last 500.
            int fade = Math.max(1, Math.min(len / 2, 2205));
            // Equal-power pan: pan -1 puts the whole gain left, 0 gives each side gain × 0.707,
            // and 1 puts it all right.
            float gl = (float) (gain * Math.cos((pan + 1) * Math.PI / 4)), gr = (float) (gain * Math.sin((pan + 1) * Math.PI / 4));
            for (int i = 0; i < len; i++) {
                long f = at + i;
                if (f >= out.length()) {
                    if (!loop) break;
                    f %= out.length();
                }
                double p = i * speed;
                int k = (int) p;
                float s = tone[k] + (tone[k + 1] - tone[k]) * (float) (p - k);
                // Linear release: the factor is 1 at the first faded frame and 1/fade at the last.
                if (i >= len - fade) s *= (len - i) / (float) fade;
                // Notes are added, so overlapping notes sum with no clipping at this stage.
                out.left[(int) f] += s * gl;
                out.right[(int) f] += s * gr;
            }
        }

        /** The chord of bar {@code bar}: its root and the minor or major triad above it. */
        int[] chord(int bar) {
            // Bar numbers run through the four roots in turn; bar 5 takes ROOTS[1], which is -4.
            int root = ROOTS[bar % ROOTS.length];
            // Only the first chord of each cycle is minor; bar 2 gives root 3 and the major triad
            // {3, 7, 10}.
            int[] triad = bar % ROOTS.length == 0 ? MINOR : MAJOR;
            return new int[]{root + triad[0], root + triad[1], root + triad[2]};
        }
    }

    /**
     * Lays one chord every `every` bars, and the chord index is b / every, so with every = 2 each
     * chord covers two bars and the four-chord cycle spans eight. The three chord tones are panned
     * k - 1, that is -1, 0 and 1.
     */
    private static StereoBuffer chords(long seed, int bars, Function<Random, float[]> build, int octave, double seconds,
                                       int every, double gain) {
        Score s = new Score(seed, bars * BAR, true);
        float[] tone = s.tone(build);
        for (int b = 0; b < bars; b += every) {
            int[] c = s.chord(b / every);
            for (int k = 0; k < c.length; k++) s.note(tone, c[k] + octave, (long) b * BAR, seconds, gain, k - 1);
        }
        return s.out;
    }

    /**
     * Plays perBar evenly spaced notes a bar. It cycles through the chord tones and lifts every
     * other group of three by an octave, so perBar 8 gives tones 0, 1, 2, then 0, 1, 2 an octave
     * up, then 0, 1. Each note lasts 2 / perBar × 1.5 seconds (0.375 s for 8), so neighbours
     * overlap, and the pans alternate -0.3 and 0.3.
     */
    private static StereoBuffer arpeggio(long seed, int bars, Function<Random, float[]> build, int perBar, int octave,
                                         double gain) {
        Score s = new Score(seed, bars * BAR, true);
        float[] tone = s.tone(build);
        for (int b = 0; b < bars; b++) {
            int[] c = s.chord(b);
            for (int n = 0; n < perBar; n++) {
                s.note(tone, c[n % c.length] + octave + (n / c.length % 2) * 12, (long) b * BAR + (long) n * BAR / perBar,
                        2.0 / perBar * 1.5, gain, (n % 2) * 0.6 - 0.3);
            }
        }
        return s.out;
    }

    /**
     * Four hits a bar: even beats get a low hit 5 semitones down, and odd beats get a shorter,
     * quieter hit 7 up panned right, unless everyBeat makes all four low.
     */
    private static StereoBuffer beat(long seed, int bars, double gain, boolean everyBeat) {
        Score s = new Score(seed, bars * BAR, true);
        float[] drum = s.tone(InstrumentSynth::buildDrumTone);
        for (int b = 0; b < bars; b++) {
            for (int q = 0; q < 4; q++) {
                boolean down = q % 2 == 0;
                if (down || everyBeat) s.note(drum, -5, (long) b * BAR + (long) q * BEAT, 0.45, gain, 0);
                else s.note(drum, 7, (long) b * BAR + (long) q * BEAT, 0.25, gain * 0.6, 0.2);
            }
            // Every fourth bar ends with a fill on its last beat: four hits a sixteenth apart,
            // each a semitone higher, from +5 to +8.
            if (b % 4 == 3) {
                for (int n = 0; n < 4; n++) s.note(drum, 5 + n, (long) b * BAR + 3L * BEAT + (long) n * BEAT / 4, 0.12, gain * 0.5, -0.2);
            }
        }
        return s.out;
    }

    private static StereoBuffer phrase(long seed, Function<Random, float[]> build, int[] semis, double step, double hold,
                                       double gain) {
        // The one-shot holds every note start, the last note's hold and one spare second;
        // stingWaveClear gets 4 × 0.15 + 1.2 + 1 = 2.8 seconds' worth of frames.
        Score s = new Score(seed, (int) ((semis.length * step + hold + 1) * RATE), false);
        float[] tone = s.tone(build);
        for (int n = 0; n < semis.length; n++) s.note(tone, semis[n], (long) (n * step * RATE), hold, gain, 0);
        return s.out;
    }

    static StereoBuffer bed(long seed) {
        return chords(seed, 16, InstrumentSynth::buildPadTone, -12, 2.0, 1, 0.3);
    }

    /**
     * On each beat, one draw in three skips the note. Otherwise it plays a random scale degree
     * over the bar's root, an octave up, for 0.5 to 1 s. The draws run nextInt(3), nextInt(7),
     * nextDouble in that order, so changing any of them reshuffles the rest of the melody.
     */
    static StereoBuffer melody(long seed) {
        Score s = new Score(seed, 16 * BAR, true);
        float[] flute = s.tone(InstrumentSynth::buildFluteTone);
        for (int b = 0; b < 16; b++) {
            int root = ROOTS[b % ROOTS.length];
            for (int q = 0; q < 4; q++) {
                if (s.rng.nextInt(3) == 0) continue;
                int degree = SCALE[s.rng.nextInt(SCALE.length)];
                s.note(flute, 12 + root + degree, (long) b * BAR + (long) q * BEAT, 0.5 + s.rng.nextDouble() * 0.5, 0.4, 0.2);
            }
        }
        return s.out;
    }

    static StereoBuffer pulse(long seed) {
        return arpeggio(seed, 4, InstrumentSynth::buildHarpTone, 8, 0, 0.35);
    }

    static StereoBuffer drums(long seed) {
        return beat(seed, 8, 0.8, false);
    }

    static StereoBuffer ostinato(long seed) {
        return arpeggio(seed, 16, InstrumentSynth::buildStringTone, 16, 0, 0.3);
    }

    static StereoBuffer brass(long seed) {
        return chords(seed, 16, InstrumentSynth::buildBrassTone, -12, 1.5, 1, 0.4);
    }

    static StereoBuffer choir(long seed) {
        return chords(seed, 16, InstrumentSynth::buildChoirTone, 0, 4.0, 2, 0.3);
    }

    /**
     * The drums use seed + 1 so their Random stream is separate from the organ's. Both parts are
     * 16 bars long, so the sum runs frame for frame.
     */
    static StereoBuffer boss(long seed) {
        StereoBuffer out = chords(seed, 16, InstrumentSynth::buildOrganTone, -12, 2.0, 1, 0.35);
        StereoBuffer drums = beat(seed + 1, 16, 0.7, true);
        for (int i = 0; i < out.length(); i++) {
            out.left[i] += drums.left[i];
            out.right[i] += drums.right[i];
        }
        return out;
    }

    /**
     * In each bar, the horn plays the chord root an octave down on the downbeat. It plays the
     * fifth an octave down a beat and a half later, at 3 × BEAT / 2 = 33,075 frames, panned to the
     * other side.
     */
    static StereoBuffer ragnarok(long seed) {
        Score s = new Score(seed, 16 * BAR, true);
        float[] horn = s.tone(InstrumentSynth::buildHornTone);
        for (int b = 0; b < 16; b++) {
            int[] c = s.chord(b);
            s.note(horn, c[0] - 12, (long) b * BAR, 0.7, 0.5, -0.3);
            s.note(horn, c[2] - 12, (long) b * BAR + 3L * BEAT / 2, 0.7, 0.4, 0.3);
        }
        return s.out;
    }

    /**
     * Each bar rings the root on a bell. On a coin flip, a chime plays the third or fifth an
     * octave up on the third beat; nextInt(2) is drawn only when the flip comes up true.
     */
    static StereoBuffer forge(long seed) {
        Score s = new Score(seed, 16 * BAR, true);
        float[] bell = s.tone(InstrumentSynth::buildBellTone), chime = s.tone(InstrumentSynth::buildChimeTone);
        for (int b = 0; b < 16; b++) {
            int[] c = s.chord(b);
            s.note(bell, c[0], (long) b * BAR, 1.8, 0.35, 0);
            if (s.rng.nextBoolean()) s.note(chime, c[1 + s.rng.nextInt(2)] + 12, (long) b * BAR + 2L * BEAT, 1.0, 0.25, 0.4);
        }
        return s.out;
    }

    /**
     * Forty bars of pad chords, one every two bars with 4-second notes, summed with a harp
     * arpeggio of four notes a bar on seed + 1.
     */
    static StereoBuffer menu(long seed) {
        StereoBuffer out = chords(seed, 40, InstrumentSynth::buildPadTone, -12, 4.0, 2, 0.3);
        StereoBuffer harp = arpeggio(seed + 1, 40, InstrumentSynth::buildHarpTone, 4, 0, 0.25);
        for (int i = 0; i < out.length(); i++) {
            out.left[i] += harp.left[i];
            out.right[i] += harp.right[i];
        }
        return out;
    }

    static StereoBuffer stingWaveStart(long seed) {
        // The buffer holds two beats of roll and three seconds for the landing. Eight hits a
        // sixteenth apart rise a semitone each, with gain climbing from 0.4 to 0.89, and end
        // exactly where the brass minor triad and a low drum land at 2 × BEAT.
        Score s = new Score(seed, 2 * BEAT + 3 * RATE, false);
        float[] drum = s.tone(InstrumentSynth::buildDrumTone), brass = s.tone(InstrumentSynth::buildBrassTone);
        for (int n = 0; n < 8; n++) s.note(drum, 2 + n, (long) n * BEAT / 4, 0.12, 0.4 + 0.07 * n, 0);
        for (int c : MINOR) s.note(brass, c - 12, 2L * BEAT, 2.0, 0.5, 0);
        s.note(drum, -7, 2L * BEAT, 0.8, 1.0, 0);
        return s.out;
    }

    static StereoBuffer stingWaveClear(long seed) {
        return phrase(seed, InstrumentSynth::buildChimeTone, new int[]{0, 3, 7, 12}, 0.15, 1.2, 0.5);
    }

    static StereoBuffer stingBoss(long seed) {
        Score s = new Score(seed, 4 * RATE, false);
        float[] organ = s.tone(InstrumentSynth::buildOrganTone), drum = s.tone(InstrumentSynth::buildDrumTone);
        // An organ cluster of 0, 1 and 6 semitones, two octaves down, with a drum an octave down.
        // It sits in a 4-second one-shot that cuts off anything past its end.
        for (int c : new int[]{0, 1, 6}) s.note(organ, c - 24, 0, 3.0, 0.5, 0);
        s.note(drum, -12, 0, 1.5, 1.0, 0);
        return s.out;
    }

    static StereoBuffer stingVictory(long seed) {
        return phrase(seed, InstrumentSynth::buildBrassTone, new int[]{0, 4, 7, 12}, 0.2, 1.5, 0.5);
    }

    static StereoBuffer stingDefeat(long seed) {
        return phrase(seed, InstrumentSynth::buildOboeTone, new int[]{7, 3, 0, -5}, 0.4, 1.2, 0.5);
    }
}
