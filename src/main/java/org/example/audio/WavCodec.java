package org.example.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Decoding and encoding of WAV samples: PCM or float WAV with 1 to 8 channels at 8000..192000 Hz is
 * decoded to mono or to a stereo pair at 44100 Hz (mono sources are duplicated to both channels, wider
 * sources are downmixed), and float samples are encoded as 16-bit mono WAV bytes at 44100 Hz.
 */
final class WavCodec {

    /** Default length limit for decoded samples, in seconds. */
    static final double MAX_SECONDS = 60;
    /** Length limit for long samples, in seconds. */
    static final double LONG_MAX_SECONDS = 300;

    private WavCodec() {
    }

    /** Float to 16-bit PCM, rounded and clamped. */
    static short toPcm16(float sample) {
        // Math.round of NaN is 0. The clamp stops values beyond ±1 from wrapping, so 1.5 gives
        // 32767 instead of -16385.
        return (short) Math.clamp(Math.round(sample * 32767.0), -32768, 32767);
    }

    /** Wraps 16-bit mono PCM into a minimal wav container (44100 Hz). */
    static byte[] encodeWav(float[] samples) {
        int dataSize = samples.length * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // PCM format 1, mono, byte rate 88200, block align 2, 16 bits.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(Synth.SAMPLE_RATE).putInt(Synth.SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (float sample : samples) {
            b.putShort(toPcm16(sample));
        }
        return b.array();
    }

    /** Parses a wav into mono float samples at 44100 Hz (multichannel and other sample rates are accepted). */
    static float[] decodeWav(byte[] bytes) throws IOException {
        return decodeWavLimited(bytes, MAX_SECONDS);
    }

    /** decodeWav with a caller-chosen length limit. */
    static float[] decodeWavLimited(byte[] bytes, double maxSeconds) throws IOException {
        return parseWav(bytes, maxSeconds, false)[0];
    }

    /**
     * Parses any PCM wav into a stereo pair at 44100 Hz: mono is duplicated to both channels,
     * stereo passes through, anything wider is downmixed (even channels to the left side, odd to
     * the right). Sample rate, depth and length are handled like decodeWav(Limited) does.
     */
    static float[][] decodeWavStereo(byte[] bytes, double maxSeconds) throws IOException {
        return parseWav(bytes, maxSeconds, true);
    }

    /** Shared wav parser: one mono channel, or a stereo pair when keepStereo is set. */
    private static float[][] parseWav(byte[] bytes, double maxSeconds, boolean keepStereo) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV file");
        }
        int format = -1;
        int channels = 0;
        int sampleRate = 0;
        int bits = 0;
        int dataOffset = -1;
        int dataSize = 0;
        // walk the chunks up to the data chunk, skipping unknown ones
        for (int p = 12; p + 8 <= bytes.length; ) {
            int id = b.getInt(p);
            long size = b.getInt(p + 4) & 0xFFFFFFFFL;
            int body = p + 8;
            if (id == 0x20746D66) { // "fmt "
                if (size < 16 || body + 16 > bytes.length) throw new IOException("broken fmt chunk");
                format = b.getShort(body) & 0xFFFF;
                channels = b.getShort(body + 2) & 0xFFFF;
                sampleRate = b.getInt(body + 4);
                bits = b.getShort(body + 14) & 0xFFFF;
                if (format == 0xFFFE && size >= 26 && body + 26 <= bytes.length) {
                    // For WAVE_FORMAT_EXTENSIBLE, the first two GUID bytes at offset 24 hold the
                    // plain format code. If they are absent, 0xFFFE remains and is rejected below.
                    format = b.getShort(body + 24) & 0xFFFF; // real format from the GUID (pcm or float)
                }
            } else if (id == 0x61746164) { // "data"
                dataOffset = body;
                // over-long or 0-size chunks simply mean: read up to the end of the file
                dataSize = (int) Math.min(size == 0 ? Long.MAX_VALUE : size, bytes.length - body);
                break;
            }
            // Odd-sized chunks carry one pad byte, and the size is unsigned 32-bit, hence the long
            // arithmetic.
            long next = body + size + (size & 1);
            if (next > bytes.length - 8) break;
            p = (int) next;
        }
        if (format < 0) throw new IOException("no fmt chunk");
        if (dataOffset < 0) throw new IOException("no data chunk");
        if (format != 1 && format != 3) {
            throw new IOException("compressed WAV (format " + format + "), save it as PCM");
        }
        boolean validBits = format == 3 ? bits == 32 : bits == 8 || bits == 16 || bits == 24 || bits == 32;
        if (!validBits) {
            throw new IOException(bits + "-bit samples");
        }
        if (channels < 1 || channels > 8) throw new IOException(channels + " channels");
        if (sampleRate < 8000 || sampleRate > 192000) throw new IOException(sampleRate + " Hz");
        int frameBytes = channels * (bits / 8);
        // A trailing partial frame is dropped.
        int frames = dataSize / frameBytes;
        if (frames < 1) throw new IOException("no samples");
        // The limit counts source frames before resampling: 60 s at 48000 Hz allows 2,880,000
        // frames.
        if (frames > maxSeconds * sampleRate) {
            throw new IOException("longer than " + (int) maxSeconds + " s");
        }
        boolean isFloat = format == 3;
        if (keepStereo) {
            // a stereo pair: mono is duplicated, stereo passes through and anything wider folds
            // down as (even channels left, odd channels right, averaged)
            float[] left = new float[frames];
            float[] right = new float[frames];
            // With 5 channels, 0, 2 and 4 average into left and 1 and 3 into right. Mono keeps the
            // right divisor at 1.
            int leftChannels = (channels + 1) / 2;
            int rightChannels = Math.max(1, channels / 2);
            for (int i = 0; i < frames; i++) {
                double l = 0;
                double r = 0;
                int offset = dataOffset + i * frameBytes;
                for (int c = 0; c < channels; c++) {
                    double sample = readSample(b, offset, bits, isFloat);
                    if (c % 2 == 0) l += sample;
                    else r += sample;
                    offset += bits / 8;
                }
                if (channels == 1) r = l;
                left[i] = clampSample(l / leftChannels);
                right[i] = clampSample(r / rightChannels);
            }
            return sampleRate == Synth.SAMPLE_RATE
                    ? new float[][]{left, right}
                    : new float[][]{resample(left, sampleRate), resample(right, sampleRate)};
        }
        float[] mono = new float[frames];
        float scale = 1f / channels;
        for (int i = 0; i < frames; i++) {
            double sum = 0;
            int offset = dataOffset + i * frameBytes;
            for (int c = 0; c < channels; c++) {
                sum += readSample(b, offset, bits, isFloat);
                offset += bits / 8;
            }
            mono[i] = clampSample(sum * scale);
        }
        return new float[][]{sampleRate == Synth.SAMPLE_RATE ? mono : resample(mono, sampleRate)};
    }

    // clamps to -1..1; non-finite values become silence
    private static float clampSample(double v) {
        float f = (float) v;
        // Non-finite float samples become 0 instead of reaching later filters.
        return Float.isFinite(f) ? Math.clamp(f, -1f, 1f) : 0f;
    }

    private static double readSample(ByteBuffer b, int o, int bits, boolean isFloat) {
        if (isFloat) return b.getFloat(o);
        return switch (bits) {
            // 8-bit data is unsigned with 128 as zero.
            case 8 -> ((b.get(o) & 0xFF) - 128) / 128.0;
            case 16 -> b.getShort(o) / 32767.0;
            // The top byte stays signed so the shift sign-extends. Bytes 00 00 80 give -8388608,
            // just under -1, which clampSample pulls back.
            case 24 -> ((b.get(o) & 0xFF) | ((b.get(o + 1) & 0xFF) << 8) | (b.get(o + 2) << 16)) / 8388607.0;
            default -> b.getInt(o) / 2147483647.0;
        };
    }

    /** Linear-interpolation resampling to 44100 Hz; sources above that rate are low-passed first. */
    static float[] resample(float[] input, int rate) {
        if (rate > Synth.SAMPLE_RATE) {
            // the filter assumes 44100 Hz, so the cutoff is scaled to land at 0.45 of 44100 Hz at the source rate
            double cutoff = Synth.SAMPLE_RATE * 0.45 * Synth.SAMPLE_RATE;
            // lowPass filters in place, so a caller's array is overwritten when rate exceeds
            // 44100. At 88200 Hz the filter gets 9922.5 Hz, which at the true rate is 19845 Hz, or
            // 0.45 of 44100.
            input = Synth.lowPass(input, cutoff / rate, 0.707);
        }
        double ratio = rate / (double) Synth.SAMPLE_RATE;
        // The length scales by 44100 / rate: 48000 samples at 48000 Hz give 44100.
        int length = Math.max(1, (int) (input.length / ratio));
        float[] out = new float[length];
        for (int i = 0; i < length; i++) {
            double source = i * ratio;
            int index = (int) source;
            double frac = source - index;
            float from = input[Math.min(index, input.length - 1)];
            float to = input[Math.min(index + 1, input.length - 1)];
            out[i] = (float) (from + (to - from) * frac);
        }
        return out;
    }
}
