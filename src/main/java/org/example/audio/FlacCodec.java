/*
 * Converts between float stereo sample arrays and FLAC byte streams. encode turns each channel
 * into 16-bit integers, writes the marker and one STREAMINFO block, then cuts the signal into
 * 4096-sample frames. encodeFrame builds constant or fixed-predictor subframes for left, right,
 * mid and side, keeps the cheapest channel pair, and wraps it with CRC-8 and CRC-16 through
 * BitWriter. decodeStream walks the metadata blocks for the stream parameters, then scans for
 * frame sync codes, rebuilds each channel with readSubframe and readResiduals, undoes stereo
 * decorrelation and scales into stereo floats. Both directions share the zigzag folding and the
 * fixed predictor formulas, so changing one side's formula breaks round trips.
 */
package org.example.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Encodes 16-bit stereo FLAC streams (constant and fixed subframes) and decodes FLAC streams. */
final class FlacCodec {

    /**
     * Samples per frame, used in the STREAMINFO min/max fields and in every frame but the last;
     * the frame header codes it as block size code 12 (256 << 4 = 4096), so a different value
     * needs a matching code in encodeFrame.
     */
    static final int blockSize = 4096;

    private FlacCodec() {
    }

    /**
     * Expects left and right of equal length, since right is indexed up to left's length. Frame
     * numbers count from zero and rise by one per block; e.g., 10000 samples give frames of 4096,
     * 4096 and 1808.
     */
    static byte[] encode(float[] left, float[] right) {
        int total = left.length;
        int[] l = new int[total];
        int[] r = new int[total];
        for (int i = 0; i < total; i++) {
            l[i] = WavCodec.toPcm16(left[i]);
            r[i] = WavCodec.toPcm16(right[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(total * 2);
        out.writeBytes(new byte[]{'f', 'L', 'a', 'C'});

        // Metadata block 1: STREAMINFO, last.
        BitWriter meta = new BitWriter();
        // Last-block flag 1, type 0 (STREAMINFO), body length 34 bytes: 2+2+3+3 for block and
        // frame sizes, 8 for rate, channels, depth and total, 16 for the checksum field.
        meta.writeBits(1, 1).writeBits(0, 7).writeBits(34, 24);
        meta.writeBits(blockSize, 16).writeBits(blockSize, 16);
        meta.writeBits(0, 24).writeBits(0, 24);
        // Rate 44100 in 20 bits, then channels minus one (1 for stereo) and bits per sample minus
        // one (15 for 16-bit); decodeStream adds the ones back.
        meta.writeBits(44100, 20).writeBits(1, 3).writeBits(15, 5);
        // Total samples per channel in 36 bits, followed by 16 zero bytes in the checksum field.
        meta.writeBitsLong(total, 36);
        for (int i = 0; i < 16; i++) {
            meta.writeBits(0, 8);
        }
        out.writeBytes(meta.toByteArray());

        int frameNumber = 0;
        for (int pos = 0; pos < total; pos += blockSize) {
            int count = Math.min(blockSize, total - pos);
            out.writeBytes(encodeFrame(l, r, pos, count, frameNumber));
            frameNumber++;
        }
        return out.toByteArray();
    }

    /**
     * Copies one block out of the integer channels and derives mid = (l + r) >> 1 and side = l -
     * r; e.g., l = 100, r = -3 gives mid 48 and side 103. Side gets 17 bits because the difference
     * of two 16-bit values can reach ±65535.
     */
    private static byte[] encodeFrame(int[] l, int[] r, int offset, int count, int frameNumber) {
        int[] samplesLeft = new int[count];
        int[] samplesRight = new int[count];
        int[] samplesMid = new int[count];
        int[] samplesSide = new int[count];
        for (int i = 0; i < count; i++) {
            samplesLeft[i] = l[offset + i];
            samplesRight[i] = r[offset + i];
            samplesMid[i] = (samplesLeft[i] + samplesRight[i]) >> 1;
            samplesSide[i] = samplesLeft[i] - samplesRight[i];
        }
        Subframe leftSub = buildSubframe(samplesLeft, 16);
        Subframe rightSub = buildSubframe(samplesRight, 16);
        Subframe midSub = buildSubframe(samplesMid, 16);
        Subframe sideSub = buildSubframe(samplesSide, 17);

        // Each candidate carries its own estimated bit cost, and the frame keeps whichever legal
        // pair sums lowest.
        long costLR = leftSub.cost + rightSub.cost;
        long costLS = leftSub.cost + sideSub.cost;
        long costRS = sideSub.cost + rightSub.cost;
        long costMS = midSub.cost + sideSub.cost;
        long best = Math.min(Math.min(costLR, costLS), Math.min(costRS, costMS));

        int assignment;
        Subframe subA;
        Subframe subB;
        // Ties resolve as left/right, left/side, side/right, mid/side because the checks run in
        // that order. Code 0001 is two independent channels, 1000 left/side, 1001 side/right with
        // side first, 1010 mid/side; decodeStream's chCode branches undo these.
        if (best == costLR) {
            assignment = 0b0001;
            subA = leftSub;
            subB = rightSub;
        } else if (best == costLS) {
            assignment = 0b1000;
            subA = leftSub;
            subB = sideSub;
        } else if (best == costRS) {
            assignment = 0b1001;
            subA = sideSub;
            subB = rightSub;
        } else {
            assignment = 0b1010;
            subA = midSub;
            subB = sideSub;
        }

        BitWriter frame = new BitWriter();
        // Sync code, reserved bit, then 0 for fixed block size, which makes the coded number below
        // a frame number rather than a sample number.
        frame.writeBits(0b11111111111110, 14).writeBits(0, 1).writeBits(0, 1);
        boolean fullBlock = count == blockSize;
        // Code 7 means the size minus one follows as 16 bits after the frame number.
        frame.writeBits(fullBlock ? 0b1100 : 0b0111, 4); // block size code
        frame.writeBits(0b1001, 4); // 44100 Hz code
        frame.writeBits(assignment, 4);
        frame.writeBits(0b100, 3); // 16-bit samples
        frame.writeBits(0, 1);
        writeUtf8(frame, frameNumber);
        if (!fullBlock) {
            frame.writeBits(count - 1, 16);
        }
        // The header is 32 bits plus whole UTF-8 bytes plus an optional 16 bits, so it is byte
        // aligned and byteLength covers it exactly; the CRC-8 spans all header bytes.
        frame.writeBits(crc8(frame.toByteArray(), frame.byteLength()), 8);
        subA.write(frame);
        subB.write(frame);
        // Subframes end at any bit, so zero padding to a byte boundary comes before the CRC-16,
        // which covers the whole frame including the header CRC.
        frame.alignToByte();
        frame.writeBits(crc16(frame.toByteArray(), frame.byteLength()), 16);
        return frame.toByteArray();
    }

    /**
     * UTF-8-style variable-length coding of the frame number; e.g., 200 is below 0x800 and becomes
     * 0xC3 0x88. Values of 0x10000 and up use the four-byte form.
     */
    private static void writeUtf8(BitWriter w, int value) {
        if (value < 0x80) {
            w.writeBits(value, 8);
        } else if (value < 0x800) {
            w.writeBits(0xC0 | (value >> 6), 8).writeBits(0x80 | (value & 0x3F), 8);
        } else if (value < 0x10000) {
            w.writeBits(0xE0 | (value >> 12), 8).writeBits(0x80 | ((value >> 6) & 0x3F), 8)
                    .writeBits(0x80 | (value & 0x3F), 8);
        } else {
            w.writeBits(0xF0 | (value >> 18), 8).writeBits(0x80 | ((value >> 12) & 0x3F), 8)
                    .writeBits(0x80 | ((value >> 6) & 0x3F), 8).writeBits(0x80 | (value & 0x3F), 8);
        }
    }

    /**
     * Result of buildSubframe: a constant value, or a fixed predictor order with residuals, a
     * partition order and one Rice parameter per partition; cost is the estimated size in bits
     * used to choose the channel pairing.
     */
    private static final class Subframe {
        int[] samples;
        int bitsPerSample;
        boolean constant;
        int order;
        int partitionOrder;
        int[] residuals;
        int[] riceParams;
        long cost;

        /**
         * Writes a zero pad bit, the 6-bit type and a zero wasted-bits flag, then the body;
         * constant type 000000 carries one sample, fixed type 001xxx holds the order in its low
         * three bits.
         */
        void write(BitWriter w) {
            if (constant) {
                w.writeBits(0, 1).writeBits(0, 6).writeBits(0, 1);
                w.writeMaskedBits(samples[0], bitsPerSample);
                return;
            }
            w.writeBits(0, 1).writeBits(0b001000 | order, 6).writeBits(0, 1);
            for (int i = 0; i < order; i++) {
                // Warm-up samples go out raw in two's complement; readSubframe reads them back
                // with readSignedBits.
                w.writeMaskedBits(samples[i], bitsPerSample);
            }
            // Residual method 0 (4-bit Rice parameters), then the partition order.
            w.writeBits(0, 2).writeBits(partitionOrder, 4);
            int partitions = 1 << partitionOrder;
            int partitionSamples = samples.length >> partitionOrder;
            int idx = order;
            for (int p = 0; p < partitions; p++) {
                // The first partition is shorter by order because residuals start at index order,
                // which is also why idx starts there.
                int count = (p == 0) ? partitionSamples - order : partitionSamples;
                int k = riceParams[p];
                w.writeBits(k, 4);
                for (int i = 0; i < count; i++) {
                    w.writeRice(residuals[idx++], k);
                }
            }
        }
    }

    /**
     * Returns a constant subframe when every sample matches, else tries fixed orders 0–4 against
     * partition orders 0–8 and keeps the cheapest estimate. Cost counts the 8-bit header, order
     * warm-up samples, 6 bits of method and partition order, and per partition 4 parameter bits
     * plus the Rice code length.
     */
    private static Subframe buildSubframe(int[] samples, int bits) {
        Subframe best = new Subframe();
        best.samples = samples;
        best.bitsPerSample = bits;
        boolean constant = true;
        for (int v : samples) {
            if (v != samples[0]) {
                constant = false;
                break;
            }
        }
        if (constant) {
            best.constant = true;
            // 8 header bits plus one sample.
            best.cost = 8 + bits;
            return best;
        }
        best.cost = Long.MAX_VALUE;
        int n = samples.length;
        // order < n keeps the warm-up samples inside the block.
        for (int order = 0; order <= 4 && order < n; order++) {
            int[] res = fixedResiduals(samples, order);
            // A partition order is allowed only when n splits evenly and the first partition keeps
            // at least one residual after the warm-up; e.g., a final block of 100 samples allows
            // partition orders 0 to 2.
            for (int pOrder = 0; pOrder <= 8 && n >> pOrder > order && n % (1 << pOrder) == 0; pOrder++) {
                int partitions = 1 << pOrder;
                int partitionSamples = n >> pOrder;

                // Choose the Rice parameter for each partition.
                int[] params = new int[partitions];
                long cost = 8L + (long) order * bits + 6L;
                int idx = order;
                for (int p = 0; p < partitions; p++) {
                    int count = (p == 0) ? partitionSamples - order : partitionSamples;
                    long magnitudes = 0;
                    for (int i = 0; i < count; i++) {
                        int v = res[idx + i];
                        // Zigzag fold maps signed to unsigned: 0→0, -1→1, 1→2, -2→3; writeRice and
                        // readResiduals use the same mapping.
                        magnitudes += (v << 1) ^ (v >> 31);
                    }
                    int estimate = 0;
                    // Start guess is the smallest k with count·2^(k+1) ≥ the folded sum, capped at
                    // 14 so parameter 15, the escape code, is never written; e.g., count 100 with
                    // sum 1000 gives 3.
                    while (estimate < 14 && ((long) count << (estimate + 1)) < magnitudes) {
                        estimate++;
                    }
                    long bestBits = Long.MAX_VALUE;
                    int bestK = estimate;
                    // Exact Rice length for the guess and its two neighbours: 4 parameter bits
                    // plus, per value, k low bits, one stop bit and the quotient in unary.
                    for (int k = Math.max(0, estimate - 1); k <= Math.min(14, estimate + 1); k++) {
                        long b = 4 + (long) count * (k + 1);
                        for (int i = 0; i < count; i++) {
                            int v = res[idx + i];
                            b += ((v << 1) ^ (v >> 31)) >>> k;
                        }
                        if (b < bestBits) {
                            bestBits = b;
                            bestK = k;
                        }
                    }
                    params[p] = bestK;
                    cost += bestBits;
                    idx += count;
                }
                // Strict comparison keeps the lowest order and partition order among equal costs.
                if (cost < best.cost) {
                    best.cost = cost;
                    best.order = order;
                    best.partitionOrder = pOrder;
                    best.residuals = res;
                    best.riceParams = params;
                }
            }
        }
        return best;
    }

    /**
     * Residuals of the fixed polynomial predictors of order 0 to 4; entries before index order
     * stay zero and are never written, and readSubframe adds the same predictions back.
     */
    private static int[] fixedResiduals(int[] s, int order) {
        int n = s.length;
        int[] res = new int[n];
        for (int i = order; i < n; i++) {
            res[i] = switch (order) {
                case 0 -> s[i];
                case 1 -> s[i] - s[i - 1];
                case 2 -> s[i] - 2 * s[i - 1] + s[i - 2];
                case 3 -> s[i] - 3 * s[i - 1] + 3 * s[i - 2] - s[i - 3];
                default -> s[i] - 4 * s[i - 1] + 6 * s[i - 2] - 4 * s[i - 3] + s[i - 4];
            };
        }
        return res;
    }

    /**
     * MSB-first bit writer over a growable byte array; bitPosition counts bits written so far.
     */
    private static final class BitWriter {
        private byte[] buffer = new byte[1024];
        private long bitPosition;

        /**
         * Writes the low count bits of value, most significant first; count may be up to 64.
         */
        BitWriter writeBits(long value, int count) {
            for (int i = count - 1; i >= 0; i--) {
                writeBit((int) (value >>> i) & 1);
            }
            return this;
        }

        BitWriter writeBitsLong(long value, int count) {
            return writeBits(value, count);
        }

        /**
         * Masking sends negatives in two's complement; e.g., -1 with 16 bits writes 0xFFFF.
         */
        void writeMaskedBits(int value, int count) {
            writeBits(value & ((1L << count) - 1), count);
        }

        /**
         * Quotient v >>> k as that many zero bits, a one bit, then the low k bits; e.g., -3 folds
         * to 5, and with k = 1 writes 0011.
         */
        void writeRice(int value, int k) {
            int v = (value << 1) ^ (value >> 31);
            int high = v >>> k;
            for (int i = 0; i < high; i++) {
                writeBit(0);
            }
            writeBit(1);
            if (k > 0) {
                writeBits(v & ((1 << k) - 1), k);
            }
        }

        /**
         * Only one bits are ORed in; zero bits rely on new and copied buffer bytes starting at
         * zero. The buffer doubles when the next byte would fall outside it.
         */
        private void writeBit(int bit) {
            int byteIndex = (int) (bitPosition >>> 3);
            if (byteIndex >= buffer.length) {
                buffer = java.util.Arrays.copyOf(buffer, buffer.length * 2);
            }
            if (bit != 0) {
                buffer[byteIndex] |= (byte) (0x80 >>> (int) (bitPosition & 7));
            }
            bitPosition++;
        }

        void alignToByte() {
            while ((bitPosition & 7) != 0) {
                writeBit(0);
            }
        }

        /**
         * Rounds up so a partial last byte counts; e.g., 13 bits gives 2.
         */
        int byteLength() {
            return (int) ((bitPosition + 7) >>> 3);
        }

        byte[] toByteArray() {
            return java.util.Arrays.copyOf(buffer, byteLength());
        }
    }

    /**
     * CRC-8 with polynomial 0x07 and zero start, MSB-first, over the first length bytes; used for
     * the frame header.
     */
    private static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    /**
     * CRC-16 with polynomial 0x8005 and zero start, MSB-first; each byte enters the high half of
     * the register.
     */
    private static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x8005) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    // === Decoding ===

    static boolean isFlacStream(byte[] data) {
        // Checks only the four-byte marker.
        return data.length >= 4 && data[0] == 'f' && data[1] == 'L' && data[2] == 'a' && data[3] == 'C';
    }

    /**
     * Returns {left, right} as floats in [-1, 1]. One channel is copied to both sides; more than
     * two are averaged, even indices into left and odd into right. Throws IOException for a
     * missing marker, out-of-range parameters, a stream longer than maxSeconds, reserved codes,
     * truncated data or no decoded samples.
     */
    static float[][] decodeStream(byte[] data, double maxSeconds) throws IOException {
        if (!isFlacStream(data)) {
            throw new IOException("not a FLAC file");
        }
        BitReader bits = new BitReader(data, 4);
        int sampleRate = 0;
        int channels = 0;
        int bps = 0;
        long totalSamples = 0;
        boolean last = false;
        while (!last) {
            last = bits.readBits(1) == 1;
            int type = bits.readBits(7);
            int length = bits.readBits(24);
            // The next block's position is fixed before the body is read, so every block type,
            // STREAMINFO included, is left by jumping there.
            long next = bits.bitPosition + length * 8L;
            if (type == 0) {
                bits.readBits(16);
                bits.readBits(16);
                bits.readBits(24);
                bits.readBits(24);
                sampleRate = bits.readBits(20);
                channels = bits.readBits(3) + 1;
                bps = bits.readBits(5) + 1;
                // The 36-bit total is split into 4 + 32 bits because readBits returns an int; the
                // mask keeps the low 32 bits unsigned.
                totalSamples = ((long) bits.readBits(4) << 32) | (bits.readBits(32) & 0xFFFFFFFFL);
            }
            bits.bitPosition = next;
            if (bits.bitPosition > data.length * 8L) {
                throw new IOException("broken metadata");
            }
        }
        if (sampleRate < 8000 || sampleRate > 192_000) {
            throw new IOException(sampleRate + " Hz");
        }
        if (channels < 1 || channels > 8) {
            throw new IOException(channels + " channels");
        }
        if (bps < 4 || bps > 24) {
            throw new IOException(bps + "-bit samples");
        }
        // A total of 0 passes this check.
        if (totalSamples > maxSeconds * sampleRate) {
            throw new IOException("longer than " + (int) maxSeconds + " s");
        }
        // Without a total from STREAMINFO, capacity is bounded by maxSeconds and by four samples
        // per input byte.
        int capacity = totalSamples > 0 ? (int) totalSamples
                : (int) Math.min(maxSeconds * sampleRate, data.length * 4L);
        float[] left = new float[capacity];
        float[] right = new float[capacity];
        int produced = 0;
        // Loops while more than 16 bits remain and the buffers have room.
        while (bits.bitPosition + 16 < data.length * 8L && produced < capacity) {
            bits.alignToByte();
            // Bytes that do not start the 14-bit sync code are skipped one at a time, which
            // resyncs past anything between frames.
            if (bits.peekBits(14) != 0b11111111111110) {
                bits.bitPosition += 8;
                continue;
            }
            bits.readBits(14);
            bits.readBits(1); // reserved
            bits.readBits(1); // blocking strategy
            int blockCode = bits.readBits(4);
            int rateCode = bits.readBits(4);
            int chCode = bits.readBits(4);
            int sizeCode = bits.readBits(3);
            bits.readBits(1);
            int utfLead = bits.readBits(8);
            int extra = 0;
            // The coded number is skipped: the count of one bits after the leading one gives the
            // continuation bytes; e.g., lead 0xE1 has two.
            if ((utfLead & 0x80) != 0) {
                int mask = 0x40;
                while ((utfLead & mask) != 0) {
                    extra++;
                    mask >>= 1;
                }
                for (int i = 0; i < extra; i++) {
                    bits.readBits(8);
                }
            }
            // Code 1 is 192, 2–5 give 576·2^(code−2) (5 → 4608), 6 and 7 read size minus one as 8
            // or 16 bits, 8–15 give 256·2^(code−8), mapping the encoder's 12 to 4096.
            int frameSize = switch (blockCode) {
                case 1 -> 192;
                case 2, 3, 4, 5 -> 576 << (blockCode - 2);
                case 6 -> bits.readBits(8) + 1;
                case 7 -> bits.readBits(16) + 1;
                case 8, 9, 10, 11, 12, 13, 14, 15 -> 256 << (blockCode - 8);
                default -> throw new IOException("reserved block size");
            };
            // Rate codes 12–14 carry extra bits that are skipped; the STREAMINFO rate is used
            // instead.
            if (rateCode == 12) {
                bits.readBits(8);
            } else if (rateCode == 13 || rateCode == 14) {
                bits.readBits(16);
            }
            bits.readBits(8); // CRC-8, not checked
            // Codes 0, 3 and 7 fall back to the STREAMINFO depth.
            int frameBits = switch (sizeCode) {
                case 1 -> 8;
                case 2 -> 12;
                case 4 -> 16;
                case 5 -> 20;
                case 6 -> 24;
                default -> bps;
            };
            // Codes below 8 are code + 1 independent channels; 8, 9 and 10 are stereo pairs with
            // one side channel, and higher codes also give two channels.
            int frameChannels = (chCode < 8) ? chCode + 1 : 2;
            int[][] sub = new int[frameChannels][];
            for (int ch = 0; ch < frameChannels; ch++) {
                // Side channels need one extra bit for their samples.
                int side = (chCode == 8 && ch == 1) || (chCode == 9 && ch == 0)
                        || (chCode == 10 && ch == 1) ? 1 : 0;
                sub[ch] = readSubframe(bits, frameSize, frameBits + side);
            }
            // Left/side: right = left − side.
            if (chCode == 8) {
                for (int i = 0; i < frameSize; i++) {
                    sub[1][i] = sub[0][i] - sub[1][i];
                }
            } else if (chCode == 9) {
                // Side/right: left = side + right.
                for (int i = 0; i < frameSize; i++) {
                    sub[0][i] += sub[1][i];
                }
            } else if (chCode == 10) {
                for (int i = 0; i < frameSize; i++) {
                    // Mid was stored shifted right by one, so its lost low bit comes from side's
                    // parity; e.g., mid 48, side 103 gives 97, then left (97+103)>>1 = 100 and
                    // right (97−103)>>1 = -3.
                    int mid = (sub[0][i] << 1) | (sub[1][i] & 1);
                    int side = sub[1][i];
                    sub[0][i] = (mid + side) >> 1;
                    sub[1][i] = (mid - side) >> 1;
                }
            }
            bits.alignToByte();
            bits.readBits(16); // CRC-16, not checked
            // Divides by the largest positive value at the frame depth; e.g., 16 bits gives
            // 1/32767, so -32768 falls just below -1 and is clamped.
            double scale = 1.0 / ((1 << (frameBits - 1)) - 1);
            // The last frame is cut to the remaining capacity.
            int copy = Math.min(frameSize, capacity - produced);
            for (int i = 0; i < copy; i++) {
                double leftSample;
                double rightSample;
                if (frameChannels == 1) {
                    leftSample = rightSample = sub[0][i] * scale;
                } else if (frameChannels == 2) {
                    leftSample = sub[0][i] * scale;
                    rightSample = sub[1][i] * scale;
                } else {
                    double even = 0;
                    double odd = 0;
                    for (int ch = 0; ch < frameChannels; ch++) {
                        if (ch % 2 == 0) {
                            even += sub[ch][i];
                        } else {
                            odd += sub[ch][i];
                        }
                    }
                    // Integer division gives the even and odd channel counts; e.g., 3 channels
                    // average 2 into left and 1 into right.
                    leftSample = even * scale / ((frameChannels + 1) / 2);
                    rightSample = odd * scale / (frameChannels / 2);
                }
                left[produced + i] = (float) Math.clamp(leftSample, -1.0, 1.0);
                right[produced + i] = (float) Math.clamp(rightSample, -1.0, 1.0);
            }
            produced += copy;
        }
        if (produced < 1) {
            throw new IOException("no samples");
        }
        if (produced < capacity) {
            left = Arrays.copyOf(left, produced);
            right = Arrays.copyOf(right, produced);
        }
        // WavCodec.resample is called only when the stream rate differs from 44100 Hz.
        if (sampleRate != 44100) {
            left = WavCodec.resample(left, sampleRate);
            right = WavCodec.resample(right, sampleRate);
        }
        return new float[][]{left, right};
    }

    /**
     * A set wasted-bits flag is followed by a unary count; samples are read at bps minus that and
     * shifted back left at the end; e.g., flag 1 then bits 001 gives wasted 3.
     */
    private static int[] readSubframe(BitReader bits, int n, int bps) throws IOException {
        bits.readBits(1);
        int type = bits.readBits(6);
        int wasted = 0;
        if (bits.readBits(1) == 1) {
            wasted = 1;
            while (bits.readBits(1) == 0) {
                wasted++;
            }
        }
        int effective = bps - wasted;
        int[] out = new int[n];
        // Type 0 is constant, 1 verbatim, 8–12 fixed order 0–4, 32–63 LPC order 1–32; other types
        // throw.
        if (type == 0) {
            Arrays.fill(out, bits.readSignedBits(effective)); // constant
        } else if (type == 1) {
            for (int i = 0; i < n; i++) {
                out[i] = bits.readSignedBits(effective); // verbatim
            }
        } else if (type >= 8 && type <= 12) {
            int order = type - 8; // fixed prediction
            if (order > n) {
                throw new IOException("predictor order " + order + " exceeds block size " + n);
            }
            for (int i = 0; i < order; i++) {
                out[i] = bits.readSignedBits(effective);
            }
            readResiduals(bits, out, order, n);
            // Same predictions as fixedResiduals, applied in rising index so each uses already
            // rebuilt samples.
            for (int i = order; i < n; i++) {
                out[i] += switch (order) {
                    case 0 -> 0;
                    case 1 -> out[i - 1];
                    case 2 -> 2 * out[i - 1] - out[i - 2];
                    case 3 -> 3 * out[i - 1] - 3 * out[i - 2] + out[i - 3];
                    default -> 4 * out[i - 1] - 6 * out[i - 2] + 4 * out[i - 3] - out[i - 4];
                };
            }
        } else if (type >= 32) {
            int order = type - 31; // full LPC prediction
            if (order > n) {
                throw new IOException("predictor order " + order + " exceeds block size " + n);
            }
            for (int i = 0; i < order; i++) {
                out[i] = bits.readSignedBits(effective);
            }
            // Precision code 15, giving 16, is reserved.
            int precision = bits.readBits(4) + 1;
            if (precision == 16) {
                throw new IOException("bad LPC precision");
            }
            int shift = bits.readSignedBits(5);
            int[] coeffs = new int[order];
            for (int i = 0; i < order; i++) {
                coeffs[i] = bits.readSignedBits(precision);
            }
            readResiduals(bits, out, order, n);
            for (int i = order; i < n; i++) {
                long sum = 0;
                for (int j = 0; j < order; j++) {
                    // Coefficient j multiplies the sample j+1 positions back; the long sum keeps
                    // the products from overflowing int.
                    sum += (long) coeffs[j] * out[i - 1 - j];
                }
                out[i] += (int) (sum >> shift);
            }
        } else {
            throw new IOException("reserved subframe type " + type);
        }
        if (wasted > 0) {
            for (int i = 0; i < n; i++) {
                out[i] <<= wasted;
            }
        }
        return out;
    }

    /**
     * Fills out from index order up to n. Method 0 uses 4-bit parameters with escape 15, method 1
     * 5-bit with escape 31; encode writes only method 0.
     */
    private static void readResiduals(BitReader bits, int[] out, int order, int n) throws IOException {
        int method = bits.readBits(2);
        if (method > 1) {
            throw new IOException("reserved residual coding");
        }
        int paramBits = method == 0 ? 4 : 5;
        int escape = method == 0 ? 15 : 31;
        int partitionOrder = bits.readBits(4);
        int partitions = 1 << partitionOrder;
        // Rejects partition orders that do not divide n or leave the first partition short of its
        // warm-up samples.
        if (order > n || (partitionOrder > 0
                && ((n >> partitionOrder) < order || (n >> partitionOrder) << partitionOrder != n))) {
            throw new IOException("bad partition order " + partitionOrder);
        }
        int index = order;
        for (int p = 0; p < partitions; p++) {
            int count = (partitionOrder == 0) ? n - order
                    : (p == 0) ? (n >> partitionOrder) - order : n >> partitionOrder;
            int k = bits.readBits(paramBits);
            // An escaped partition holds raw signed residuals at a 5-bit-coded width; width 0
            // means all zero.
            if (k == escape) {
                int raw = bits.readBits(5);
                for (int i = 0; i < count; i++) {
                    out[index++] = (raw == 0) ? 0 : bits.readSignedBits(raw);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    int high = 0;
                    while (bits.readBits(1) == 0) {
                        high++;
                    }
                    int folded = (high << k) | (k > 0 ? bits.readBits(k) : 0);
                    // Even folded values are non-negative, odd ones negative; e.g., 5 becomes -3.
                    out[index++] = ((folded >>> 1) ^ -(folded & 1));
                }
            }
        }
    }

    /**
     * MSB-first bit reader; decodeStream sets bitPosition directly to skip blocks and resync.
     */
    private static final class BitReader {
        private final byte[] data;
        private long bitPosition;

        BitReader(byte[] data, int byteOffset) {
            this.data = data;
            this.bitPosition = 8L * byteOffset;
        }

        /**
         * The bounds check runs before any bit is read, so a failed read leaves the position
         * unchanged.
         */
        int readBits(int count) throws IOException {
            if (bitPosition + count > data.length * 8L) {
                throw new IOException("truncated");
            }
            int value = 0;
            for (int i = 0; i < count; i++) {
                int bit = (data[(int) (bitPosition >>> 3)] >>> (7 - (int) (bitPosition & 7))) & 1;
                value = (value << 1) | bit;
                bitPosition++;
            }
            return value;
        }

        int peekBits(int count) throws IOException {
            long saved = bitPosition;
            int value = readBits(count);
            bitPosition = saved;
            return value;
        }

        /**
         * Sign-extends by shifting the field to the top of the int and back; e.g., 5 bits 11101
         * give -3.
         */
        int readSignedBits(int count) throws IOException {
            if (count == 0) {
                return 0;
            }
            return (readBits(count) << (32 - count)) >> (32 - count);
        }

        void alignToByte() {
            // Rounds up to a multiple of 8; aligned positions stay put.
            bitPosition = (bitPosition + 7) & ~7L;
        }
    }
}
