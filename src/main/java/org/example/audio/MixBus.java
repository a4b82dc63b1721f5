package org.example.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The effects mix behind {@link Effects}: the voice pool with caps and stealing, 3D placement
 * around the listener (distance gain, pan, air low-pass, travel delay, virtual voices out of
 * range), loop seams, the world bus with its tiered duck and concussion, the reverb send, the
 * music, and the limiter at the end.
 *
 * <p>Voice fields as the mix uses them: {@code delaySeconds} is the read position in frames,
 * {@code loopIndex} the travel delay in frames (counted by {@code elapsed}), {@code holdLevel}
 * the target gain, {@code gain} the smoothed one, {@code masterGain} the duck gain it gets,
 * {@code velocity} the smoothed pitch, {@code stopping} marks a virtual voice and
 * {@code stopTime} the gain it was last heard at; {@code soloed} is set once it is heard, and
 * {@code ageSamples} is where its loop seam's crossfade starts. A released loop crossfades into
 * its tail with {@code fadeSeconds} as the old read position and {@code lfoPhase} as the progress.
 */
public final class MixBus {

    /** Voices that sound at once; virtual ones take none. */
    static final int MAX_VOICES = 40;
    private static final int BLOCK = 512, RATE = Effects.RATE;
    /** One-pole smoothing of gain and pitch changes: about 10 ms. */
    private static final float SMOOTH = Mixer.coefficientFor(0.010);
    /** Speed of sound and the distance within which the travel delay is left out. */
    private static final float SOUND_SPEED = 343f, DELAY_FREE = 25f;

    /** The world bus: its duck envelope, concussion and limiter. */
    final Mixer duck = new Mixer();
    final Reverb reverb = new Reverb();
    final MusicSink music = new MusicSink();
    private final List<Voice> voices = new ArrayList<>();
    /** Frames rendered so far. */
    long samples;
    float master = 1f;
    private float lx, ly, lz, yaw;
    private final float[] ml = new float[BLOCK], mr = new float[BLOCK], send = new float[BLOCK];

    MixBus() {
        reverb.targetEnergy = 0.3f;
    }

    /** Voices sounding now (virtual ones not counted). */
    public int activeVoices() {
        int n = 0;
        for (Voice v : voices) if (!v.finished && !v.stopping) n++;
        return n;
    }

    /** Held voices out of earshot: they keep their place but take no voice. */
    public int virtualVoices() {
        int n = 0;
        for (Voice v : voices) if (!v.finished && v.stopping) n++;
        return n;
    }

    /** The world-bus gain a voice gets: 1 where it sits out the duck, lower where a deeper one pulls it down. */
    public float gainOf(Voice v) {
        return v.masterGain;
    }

    void listen(float x, float y, float z, float facing) {
        if (Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z) && Float.isFinite(facing)) {
            lx = x;
            ly = y;
            lz = z;
            yaw = facing;
        }
    }

    /**
     * Takes a new voice into the pool. Over its effect's cap or the pool size, it steals the
     * quietest voice of no higher priority (the oldest for legacy plays), or is refused.
     */
    boolean admit(Voice v, boolean legacy) {
        voices.removeIf(x -> x.finished);
        v.fadeLevel = 1f;
        v.velocity = v.pitch;
        v.delaySeconds = 0;
        v.ageSamples = v.hasLoop ? (int) (v.loopEnd - v.loopLength) : v.samples.length;
        float d = place(v);
        // A voice that starts virtual is out of earshot, so it has no travel delay to wait out.
        if (!v.stopping) v.loopIndex = (int) (Math.max(0f, d - DELAY_FREE) / SOUND_SPEED * RATE);
        v.gain = v.holdLevel;
        if (!v.stopping) {
            int same = 0, total = 0;
            for (Voice x : voices) {
                if (sounding(x)) {
                    total++;
                    if (x.typeIndex == v.typeIndex) same++;
                }
            }
            if (same >= Effects.caps[v.typeIndex]) {
                if (!steal(v, legacy, true)) return false;
                total--;
            }
            if (total >= MAX_VOICES && !steal(v, legacy, false)) return false;
        }
        voices.add(v);
        return true;
    }

    private static boolean sounding(Voice x) {
        return !x.finished && !x.stopping && x.state != 2;
    }

    private boolean steal(Voice v, boolean legacy, boolean sameEffect) {
        Voice victim = null;
        for (Voice x : voices) {
            if (!sounding(x) || x.priority > v.priority || sameEffect && x.typeIndex != v.typeIndex) continue;
            if (victim == null || (legacy ? x.startFrame < victim.startFrame : x.holdLevel < victim.holdLevel)) victim = x;
        }
        if (victim == null) return false;
        victim.fadeOut(0.02f);
        return true;
    }

    void stopAll() {
        for (Voice v : voices) v.fadeOut(0.05f);
    }

    /**
     * Works out a voice's target gain, pan and air filter from where it sits; a held voice past
     * its range goes virtual. Returns the distance, 0 for a voice at the listener.
     */
    private float place(Voice v) {
        int i = v.typeIndex;
        float gain = v.volume * SoundParams.volumeOf(i);
        if (Float.isNaN(v.posX)) {
            v.holdLevel = gain;
            return 0f;
        }
        float dx = v.posX - lx, dy = v.posY - ly, dz = v.posZ - lz;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        v.stopping = v.hasLoop && dist > v.holdSeconds;
        v.holdLevel = v.stopping ? 0f : gain * Effects.distanceGain(dist, Effects.rolloff[i]) * (1f - 0.6f * v.occlusion);
        float flat = (float) Math.sqrt(dx * dx + dz * dz);
        v.pan = flat < 1e-3f ? 0f : (float) ((dx * Math.cos(yaw) + dz * Math.sin(yaw)) / flat);
        v.filterCutoff = SoundParams.cutoffFor(Effects.lowPassHz(dist) * (1f - 0.85f * v.occlusion));
        v.reverbMix = Math.min(0.5f, 0.1f + dist / 200f);
        return dist;
    }

    void render(float[] left, float[] right, int n) {
        for (int off = 0; off < n; off += BLOCK) {
            int m = Math.min(BLOCK, n - off);
            block(m);
            System.arraycopy(ml, 0, left, off, m);
            System.arraycopy(mr, 0, right, off, m);
        }
    }

    private void block(int m) {
        float[] env = duck.render(m);
        Arrays.fill(ml, 0, m, 0f);
        Arrays.fill(mr, 0, m, 0f);
        Arrays.fill(send, 0, m, 0f);
        for (Voice v : voices) if (!v.finished) mix(v, env, m);
        voices.removeIf(v -> v.finished);
        reverb.process(send, ml, mr, m);
        // Concussion muffles the world; the music plays on over it.
        duck.process(ml, mr, m);
        music.mix(ml, mr, m);
        for (int k = 0; k < m; k++) {
            ml[k] *= master;
            mr[k] *= master;
        }
        duck.limit(ml, mr, m, 1f);
        samples += m;
    }

    private void mix(Voice v, float[] env, int m) {
        place(v);
        int i = v.typeIndex;
        float[] s = v.samples;
        double segment = v.loopEnd - v.loopStart, seam = v.loopEnd - v.loopLength;
        float ownDepth = (float) Math.pow(10, -Effects.duckDb[i] / 20);
        float panL = (float) Math.cos((v.pan + 1) * Math.PI / 4), panR = (float) Math.sin((v.pan + 1) * Math.PI / 4);
        float coef = v.filterCutoff;
        for (int k = 0; k < m && !v.finished; k++) {
            if (v.elapsed < v.loopIndex) {
                v.elapsed++;
                continue;
            }
            if (!v.soloed && !v.stopping) {
                v.soloed = true;
                float db = Effects.duckDb[i] * Math.min(1f, v.holdLevel / Math.max(1e-6f, v.volume * SoundParams.volumeOf(i)));
                duck.addGain(db, 0.25f + 0.05f * db, db < 6f);
            }
            if (v.state == 2 || v.state == 1 && !v.hasLoop) {
                v.fadeLevel -= 1f / (Math.max(0.005f, v.state == 2 ? v.fadeTime : v.release) * RATE);
                if (v.fadeLevel <= 0f) {
                    v.fadeLevel = 0f;
                    v.finished = true;
                    break;
                }
            }
            v.gain += (v.holdLevel - v.gain) * SMOOTH;
            v.velocity += (v.pitch - v.velocity) * SMOOTH;
            double pos = v.delaySeconds;
            int p = (int) pos;
            if (p + 1 >= s.length) {
                v.finished = true;
                break;
            }
            float x = s[p] + (s[p + 1] - s[p]) * (float) (pos - p);
            boolean looping = v.hasLoop && v.state == 0;
            if (v.hasLoop && v.state == 1 && !v.released) {
                // Released from the loop: jump to the tail at the loop end, crossfading from
                // where the loop was over 30 ms.
                v.released = true;
                v.fadeSeconds = pos;
                v.lfoPhase = pos < v.loopEnd ? 0f : 1f;
                pos = Math.max(pos, v.loopEnd);
                p = (int) pos;
                if (p + 1 >= s.length) {
                    v.finished = true;
                    break;
                }
                x = s[p] + (s[p + 1] - s[p]) * (float) (pos - p);
            }
            if (v.lfoPhase < 1f && v.released) {
                double q = v.fadeSeconds, w = v.lfoPhase * Math.PI / 2;
                int qp = (int) q;
                float y = qp + 1 < s.length ? s[qp] + (s[qp + 1] - s[qp]) * (float) (q - qp) : 0f;
                x = (float) (x * Math.sin(w) + y * Math.cos(w));
                v.fadeSeconds = q + v.velocity * v.attack;
                v.lfoPhase = Math.min(1f, v.lfoPhase + 1f / (0.03f * RATE));
            }
            if (looping && v.loopLength > 0 && pos >= seam) {
                // Equal-power crossfade into the loop start across the seam.
                double q = pos - segment, w = (pos - seam) / v.loopLength * Math.PI / 2;
                int qp = (int) q;
                float y = s[qp] + (s[qp + 1] - s[qp]) * (float) (q - qp);
                x = (float) (x * Math.cos(w) + y * Math.sin(w));
            }
            pos += v.velocity * v.attack;
            if (looping && pos >= v.loopEnd) pos -= segment;
            v.delaySeconds = pos;
            if (v.stopping) continue;
            v.lowpassState += coef * (x - v.lowpassState);
            v.masterGain = Math.min(1f, env[k] / ownDepth);
            float out = v.lowpassState * v.gain * v.fadeLevel * v.masterGain;
            ml[k] += out * panL;
            mr[k] += out * panR;
            send[k] += out * v.reverbMix;
        }
        v.playPosition = (int) v.delaySeconds;
        v.stopTime = v.finished || v.stopping ? 0f : v.gain * v.fadeLevel;
    }

    // The live voices, for the acoustics' occlusion pass (read under the engine's lock)
    List<Voice> voices() {
        return voices;
    }
}
