package org.example.audio;

/**
 * A playing sound voice with thread-safe setters for its target parameters.
 */
public final class Voice implements Effects.Source {
    final SoundParams.Instrument type;
    final int typeIndex;
    final float[] samples;
    final float[] envelopes;
    final int priority;
    final int group;
    final boolean looping;
    final boolean oneShot;
    final boolean hasDelay;
    final float gainScale;

    /** Target gain, set through setVolume. */
    volatile float volume;
    volatile float pitch;
    volatile float pan;
    volatile float filterCutoff;

    /** World position, set through setPosition. */
    volatile float posX;
    volatile float posY;
    volatile float posZ;

    // Loop region in sample frames.
    final double loopStart;
    final double loopEnd;
    final double loopLength;
    final boolean hasRegion;

    /** Loop-enabled flag; only true when the loop region is non-empty. */
    volatile boolean hasLoop;

    final long startFrame;
    final float attack;
    final float release;
    double delaySeconds;
    double fadeSeconds;

    double holdSeconds;

    float gain = 1f;

    /** Reverb send (0..1). */
    volatile float reverbMix;

    float velocity;

    int playPosition;
    int ageSamples;
    int elapsed;

    float fadeLevel;
    boolean released;

    float velocityScale = 1f;
    float sustainLevel;
    float releaseLevel;
    float lowpassState;
    float holdLevel;
    float masterGain = 1f;
    float fadeStep;

    float lfoPhase;
    float lfoRate;
    float lfoDepth;
    float dcOffset;
    int loopIndex;
    boolean reversed;

    boolean soloed;

    boolean paused;

    boolean stopping;
    float stopTime;
    /** True once the voice has finished. */
    volatile boolean finished;

    Voice(SoundParams.Instrument type, float[] samples, float[] envelopes, int priority, int group, boolean looping,
          boolean oneShot, float delayDb, long startFrame, float volume, float pitch, float attack, float fadeSeconds, float pan,
          float cutoff, NoiseSource.LoopInfo li, boolean loopEnabled) {
        this.type = type;
        this.typeIndex = type.ordinal();
        this.samples = samples;
        this.envelopes = envelopes;
        this.priority = priority;
        this.group = group;
        this.looping = looping;
        this.oneShot = oneShot;
        // Only a positive delayDb sets hasDelay.
        this.hasDelay = delayDb > 0;
        // Negative dB is treated as 0, giving 1.0. 6 dB gives about 0.501.
        this.gainScale = (float) Math.pow(10.0, -Math.max(0f, delayDb) / 20f);
        this.startFrame = startFrame;
        this.volume = volume;
        this.pitch = pitch;
        this.attack = attack;
        this.release = fadeSeconds;
        this.pan = pan;
        this.filterCutoff = cutoff;
        if (li != null) {
            // Seconds to frames at 44.1 kHz.
            double xf = li.crossfadeSeconds() * 44100.0;
            // loopStart is kept at least xf + 1 frames in, so loopStart - xf is at least 1.
            this.loopStart = Math.max(li.startSeconds() * 44100.0, xf + 1);
            // The end is capped two frames before the buffer end.
            this.loopEnd = Math.min(li.endSeconds() * 44100.0, samples.length - 2);
            // The crossfade is capped at half the region. For a 1.0 to 2.0 s region with 0.01 s
            // crossfade, loopStart is 44100, loopEnd is 88200 and loopLength is 441.
            this.loopLength = Math.min(xf, (this.loopEnd - this.loopStart) * 0.5);
            this.hasRegion = li.hasRegion();
        } else {
            this.loopStart = 0;
            this.loopEnd = 0;
            this.loopLength = 0;
            this.hasRegion = false;
        }
        // An empty or inverted region leaves looping off even when loopEnabled is true.
        this.hasLoop = loopEnabled && this.loopEnd > this.loopStart;
    }

    /** The instrument this voice is playing. */
    public SoundParams.Instrument getType() {
        return type;
    }

    /** True until the voice has finished. */
    public boolean isActive() {
        return !finished;
    }

    /** True while looping is enabled and the voice has not finished. */
    public boolean isLooped() {
        return hasLoop && !finished;
    }

    /** Set target gain (thread-safe). Clamped non-negative; invalid values are ignored. */
    public void setVolume(float v) {
        if (Float.isFinite(v)) volume = Math.max(0f, v);
    }

    /** Set target pitch (thread-safe), clamped between the instrument's minimum (at least 0.05) and 8. */
    public void setPitch(float p) {
        // Math.clamp throws IllegalArgumentException if the instrument minimum exceeds 8.
        if (Float.isFinite(p)) pitch = Math.clamp(p, Math.max(0.05f, SoundParams.minPitch[typeIndex]), 8f);
    }

    /** Set stereo pan, -1 (left) to +1 (right), thread-safe. */
    public void setPan(float value) {
        if (Float.isFinite(value)) pan = Math.clamp(value, -1f, 1f);
    }

    /** Update this voice's world position, thread-safe and validated. */
    public void setPosition(float x, float y, float z) {
        if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)) {
            posX = x;
            posY = y;
            posZ = z;
        }
    }

    /** Set the filter cutoff in Hz; non-positive or non-finite values are ignored. */
    public void setFilterCutoff(float hz) {
        if (Float.isFinite(hz) && hz > 0) {
            // The value stored is cutoffFor(hz), not hz itself.
            filterCutoff = SoundParams.cutoffFor(hz);
        }
    }

    /** Set this voice's reverb send (0..1), thread-safe. */
    public void setReverbMix(float mix) {
        if (Float.isFinite(mix)) {
            reverbMix = Math.clamp(mix, 0f, 1f);
        }
    }

    /** World X, 0 until set. */
    public float getPosX() {
        return posX;
    }

    /** World Y, 0 until set. */
    public float getPosY() {
        return posY;
    }

    /** World Z, 0 until set. */
    public float getPosZ() {
        return posZ;
    }

    /** True for a one-shot voice. */
    public boolean isOneShot() {
        return oneShot;
    }

    /** Request release unless the voice has finished or is already releasing or fading. */
    public void release() {
        // Only state 0 moves to release. A fade (state 2) is never replaced by a release.
        if (!finished && state == 0) {
            state = 1;
        }
    }

    /** Fade this voice out over the given seconds (at least 0.005). */
    public void fadeOut(float seconds) {
        if (finished) {
            return;
        }
        // fadeTime is written before the volatile state, so a reader that sees state 2 also sees
        // this fadeTime.
        fadeTime = Math.max(0.005f, seconds);
        // This overrides any state, including an earlier release.
        state = 2;
    }

    volatile int state; // 0=hold, 1=release, 2=fading
    volatile float fadeTime;

    @Override
    public String toString() {
        return "Voice[" + type + (finished ? ", finished]" : "]");
    }

    // The occlusion the acoustics give a positional voice (blocks between it and the listener)

    /** 0 open line to the listener, 1 fully behind blocks; placing the voice muffles and lowers it by this. */
    volatile float occlusion;

    public float x() { return posX; }
    public float y() { return posY; }
    public float z() { return posZ; }

    public void setOcclusion(float amount) {
        if (Float.isFinite(amount)) occlusion = Math.clamp(amount, 0f, 1f);
    }
}
