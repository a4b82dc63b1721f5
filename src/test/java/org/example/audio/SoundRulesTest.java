/*
 * Checks the sound engine's rules end to end: mixer gain under the master volume, limiting of
 * stacked sounds, held loops and their stop, the disabled engine, the FLAC round trip, the
 * generators' output levels, and the music renderer and director. Most tests hand Effects.create
 * one sample per effect, start voices with play, play3d or hold, then render blocks of stereo and
 * measure them.
 */
package org.example.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.function.Function;
import org.example.audio.Effects.SoundEvent;
import org.junit.jupiter.api.Test;

class SoundRulesTest {

    /** A flat test tone as every effect's sample, so levels can be read straight off the mix. */
    private static float[][] tone(float level, double seconds) {
        // At 44 100 samples a second, one second gives 44 100 samples of a 440 Hz sine peaking at
        // the given level.
        float[] s = new float[(int) (seconds * 44_100)];
        for (int i = 0; i < s.length; i++) s[i] = (float) (level * Math.sin(2 * Math.PI * 440 * i / 44_100.0));
        float[][] fx = new float[SoundEvent.values().length][];
        // Every effect slot points at the same array, so whichever effect plays, its level is
        // known.
        java.util.Arrays.fill(fx, s);
        return fx;
    }

    /**
     * Root mean square over from, inclusive, to to, exclusive; an empty range divides zero by zero
     * and gives NaN.
     */
    private static double rms(float[] a, int from, int to) {
        double s = 0;
        for (int i = from; i < to; i++) s += a[i] * a[i];
        return Math.sqrt(s / (to - from));
    }

    @Test
    void mixerGainFollowsVolumeAndMaster() {
        double[] level = new double[2];
        for (int k = 0; k < 2; k++) {
            Effects g = Effects.create(tone(0.1f, 1));
            // The first run keeps the master at 1 and the second halves it; the other two
            // arguments stay at 1 in both.
            g.setMaster(k == 0 ? 1f : 0.5f, 1f, 1f);
            g.play(SoundEvent.HIT, 1f, 1f);
            float[] l = new float[22_050], r = new float[22_050];
            g.render(l, r, l.length);
            // Measures from sample 4 410 (0.1 s) to the end of the half-second block, leaving the
            // first tenth of a second out.
            level[k] = rms(l, 4_410, 22_050);
        }
        // Both runs are otherwise equal, so the level ratio isolates the master: 0.5 within 0.02.
        assertEquals(0.5, level[1] / level[0], 0.02);
    }

    @Test
    void stackedBlastsAreLimitedNotClipped() {
        Effects g = Effects.create(tone(0.9f, 1));
        // Eight explosions of a 0.9-peak tone start together; summed raw they could reach 8 × 0.9
        // = 7.2.
        for (int i = 0; i < 8; i++) g.play3d(SoundEvent.EXPLOSION, 0.5f, 0, 0.5f, 1f, 1f, 0f, i);
        float[] l = new float[22_050], r = new float[22_050];
        g.render(l, r, l.length);
        float peak = 0;
        for (int i = 0; i < l.length; i++) peak = Math.max(peak, Math.max(Math.abs(l[i]), Math.abs(r[i])));
        assertTrue(peak <= 0.98f, "peak " + peak);
        // The ducker's deepest cut must go past 3 dB, so the peak bound came from ducking the
        // stack.
        assertTrue(g.mixer().duck.deepestReduction() < -3f, "the stack is ducked, by " + g.mixer().duck.deepestReduction() + " dB");
    }

    @Test
    void heldSoundLoopsPastItsSampleAndEndsInItsTailAfterStop() {
        // Only FLAME_LOOP gets a sample; every other slot stays null.
        float[][] fx = new float[SoundEvent.values().length][];
        fx[SoundEvent.FLAME_LOOP.ordinal()] = NoiseSource.render(SoundEvent.FLAME_LOOP);
        Effects g = Effects.create(fx);
        Voice v = g.hold(SoundEvent.FLAME_LOOP, 1f, 1f);
        // Three seconds at 44 100 Hz is longer than the sample, so the voice must loop to still be
        // held.
        float[] l = new float[44_100 * 3], r = new float[l.length];
        g.render(l, r, l.length);
        assertTrue(v.isLooped(), "still held after three seconds of a 0.8 s sample");
        g.stop(v);
        float[] tl = new float[44_100], tr = new float[tl.length];
        // One more second after stop gives the tail time to finish.
        g.render(tl, tr, tl.length);
        assertFalse(v.isActive());
        // The three held seconds, loop seams included, must show no clicks.
        assertEquals(0, Analysis.clickEvents(l).length);
    }

    @Test
    void theDisabledEngineDoesNothing() {
        Effects off = Effects.disabled();
        assertNull(off.play(SoundEvent.EXPLOSION, 1f));
        assertNull(off.hold(SoundEvent.CHARGE, 1f, 1f));
        off.concuss(1f);
        assertFalse(off.isReady());
    }

    @Test
    void flacRoundTripsWhatTheEncoderWrites() throws Exception {
        // A fixed seed keeps the noise channel the same on every run.
        Random rng = new Random(5);
        float[] left = new float[10_000], right = new float[10_000];
        for (int i = 0; i < left.length; i++) {
            left[i] = (float) Math.sin(i * 0.01) * 0.8f;
            right[i] = rng.nextFloat() * 2 - 1;
        }
        float[][] back = FlacCodec.decodeStream(FlacCodec.encode(left, right), 60);
        // The tolerance is just over one 16-bit step (1/32767), so only quantisation error is
        // allowed.
        assertArrayEquals(left, back[0], 1.01f / 32767);
        assertArrayEquals(right, back[1], 1.01f / 32767);
    }

    @Test
    void everyEffectHasARecipeAndEveryGeneratorRendersOne() {
        // Every SoundEvent needs a recipe, not just the nine rendered below.
        for (SoundEvent e : SoundEvent.values()) assertTrue(NoiseSource.hasRecipe(e), e.name());
        // One effect from each generator file.
        SoundEvent[] one = {SoundEvent.RAIN, SoundEvent.THUNDER, SoundEvent.GLORY_SLAM, SoundEvent.BREAK_STONE,
                SoundEvent.UNLOCK, SoundEvent.HAMMER_STRIKE, SoundEvent.CRASH, SoundEvent.PING_CALL,
                SoundEvent.SINGULARITY};
        for (SoundEvent e : one) {
            float[] s = NoiseSource.render(e);
            float peak = 0;
            for (float x : s) {
                assertTrue(Float.isFinite(x), e.name());
                peak = Math.max(peak, Math.abs(x));
            }
            // Each render must peak at 0.9 within 0.001.
            assertEquals(0.9f, peak, 1e-3f, e.name());
        }
    }

    @Test
    void musicStemsLoopInWholeBarsAndStingersReachTheSink() {
        float[][] pulse = MusicRenderer.renderTrack(MusicRenderer.Track.PULSE);
        // 88 200 samples is two seconds at 44 100 Hz, so the PULSE stem lasts eight seconds in
        // each channel.
        assertEquals(4 * 88_200, pulse[0].length);
        assertEquals(pulse[0].length, pulse[1].length);
        MusicSink sink = new MusicSink();
        AudioDirector director = new AudioDirector(sink);
        director.setState(AudioDirector.MusicState.COMBAT);
        director.playStinger(AudioDirector.Stinger.VICTORY);
        // The director passes both its state and its stingers on to the sink; the head of the
        // sink's queue is the stinger just played.
        assertEquals(AudioDirector.MusicState.COMBAT, sink.state);
        assertEquals(AudioDirector.Stinger.VICTORY, sink.stingers.peek());
    }
}
