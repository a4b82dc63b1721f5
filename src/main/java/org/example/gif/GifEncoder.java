/*
 * Encodes a list of RGB frames into an animated, endlessly looping GIF that aims to fit within
 * maxBytes. encode tries progressively cheaper settings, and each attempt runs encodeSequence.
 * encodeSequence samples and rescales frames, builds one shared palette with buildPalette, dithers
 * each frame with ditherRows, and keeps only the bounding rectangle of pixels that differ from
 * what is already on screen. The rectangles go through the ImageIO GIF writer with a global color
 * table and index 255 reserved as transparent, so unchanged pixels inside a rectangle show earlier
 * content. The public tuning fields are read during encoding, and frameStep, threshold, scale and
 * frameCount report the last run.
 */
package org.example.gif;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public final class GifEncoder {

    /**
     * Marks unchanged pixels in every frame after the first. buildPalette returns at most 255
     * colors (indices 0 to 254), so this index never names a real color, and the byte -1 used as
     * the empty-slot marker in the color cache never equals a real palette index.
     */
    static final int TRANSPARENT_INDEX = 255;
    static final int MAX_CHANNEL_VALUE = 255;

    /**
     * Each frame is read as width*height packed 0xRRGGBB ints in row-major order, and bits above
     * the low 24 are masked off wherever channels are taken. The arrays are only read here.
     */
    private final List<int[]> frames;
    private final int width;
    private final int height;
    /**
     * Frame times are computed as index * frameStep / frameRate seconds, so this sets the playback
     * speed.
     */
    private final int frameRate;

    /**
     * Size budget for encode; if even the cheapest option exceeds it, that over-budget output is
     * still returned.
     */
    public int maxBytes = 4 * 1024 * 1024;
    /**
     * Scales the ordered-dither offset; at 0.45 the strength is 0.99, giving per-pixel offsets
     * from -7 to +7.
     */
    public float ditherAmount = 0.45f;

    /**
     * Change threshold for the first options; encode uses multiples of it, and the per-pixel test
     * compares colorDistance against its square.
     */
    public int baseStep = 7;
    /**
     * These hold the settings of the most recent encodeSequence call; after encode they describe
     * the option accepted, or the last one tried.
     */
    public int frameStep;
    public int threshold;
    public float scale;

    /**
     * Counts frames actually written in the last run; frames with no changed pixel are dropped, so
     * it can be below the sampled count.
     */
    public int frameCount;

    public GifEncoder(List<int[]> frames, int width, int height, int frameRate) {
        this.frames = frames;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /**
     * Each option re-encodes from scratch, and the loop stops at the first result within maxBytes,
     * so earlier, higher-quality settings win. With baseStep 7 the thresholds run 7, 14, 7, 14,
     * 14, 21, and the last two also shrink each side to 75% and 60%.
     */
    public byte[] encode() throws IOException {
        // Progressively cheaper settings: {frame step, change threshold, scale percent}
        int[][] options = {
                {1, baseStep,     100},
                {1, baseStep * 2, 100},
                {2, baseStep,     100},
                {2, baseStep * 2, 100},
                {2, baseStep * 2,  75},
                {3, baseStep * 3,  60}
        };

        byte[] result = null;
        for (int[] option : options) {
            result = encodeSequence(option[0], option[1], option[2] / 100f);
            if (result.length <= maxBytes) {
                break;
            }
        }
        return result;
    }

    /**
     * Runs one complete encode with the given settings. Frames are sampled every frameStep and
     * scaled, then quantized to one palette. Each frame is reduced to a rectangle of changed
     * pixels whose display time lasts until the next written frame.
     */
    byte[] encodeSequence(int frameStep, int threshold, float scale) throws IOException {
        this.frameStep = frameStep;
        this.threshold = threshold;
        this.scale = scale;

        // Sides are rounded and never go below 16, so tiny sources are enlarged; for example,
        // 640x480 at scale 0.6 becomes 384x288.
        int scaledWidth = Math.max(16, Math.round(width * scale));
        int scaledHeight = Math.max(16, Math.round(height * scale));
        List<int[]> sampledFrames = new ArrayList<>();
        // With frameStep 3 and 10 source frames, indices 0, 3, 6 and 9 are kept.
        for (int i = 0; i < frames.size(); i += frameStep) {
            // When the scaled size equals the source size the source array is used directly, with no copy.
            sampledFrames.add(scaledWidth == width && scaledHeight == height ? frames.get(i) : scaleImage(frames.get(i), width, height, scaledWidth, scaledHeight));
        }

        // The palette is built from all sampled frames together so every frame can share the
        // single global color table.
        int[] palette = buildPalette(sampledFrames);
        // Maps a 6-bit-per-channel color (2^18 keys) to its nearest palette index. It is rebuilt
        // for every call because the palette changes between calls, and -1 marks an unfilled slot.
        byte[] colorCache = new byte[1 << 18];
        Arrays.fill(colorCache, (byte) -1);

        int pixelCount = scaledWidth * scaledHeight;
        // Per pixel, these hold what a viewer currently sees: the index and color last written
        // there, not the previous frame's dithered value. The zero start does not matter because
        // the first frame writes every pixel.
        byte[] prevIndices = new byte[pixelCount];
        int[] prevColors = new int[pixelCount];
        // Reused for every frame; ditherRows overwrites each entry.
        byte[] curIndices = new byte[pixelCount];

        List<int[]> optRects = new ArrayList<>();
        List<byte[]> optData = new ArrayList<>();
        List<Double> times = new ArrayList<>();

        for (int frameIndex = 0; frameIndex < sampledFrames.size(); frameIndex++) {
            ditherRows(sampledFrames.get(frameIndex), scaledWidth, scaledHeight, palette, colorCache, curIndices);

            // Bounding box of pixels that changed noticeably since the previous frame
            int minX = scaledWidth, minY = scaledHeight, maxX = -1, maxY = -1;
            // The limit is squared to match colorDistance. With threshold 7 the limit is 49: a
            // pure green difference of 6 gives 36*4/3 = 48 and is ignored, while a difference of 7
            // gives 196/3 = 65 and counts.
            int distLimit = (frameIndex == 0) ? -1 : threshold * threshold;

            for (int y = 0, pixel = 0; y < scaledHeight; y++) {
                for (int x = 0; x < scaledWidth; x++, pixel++) {
                    // A pixel counts as changed only when its index differs and its color is far
                    // enough from the last written color. Comparing with the written color lets
                    // slow drift build up until it crosses the threshold.
                    boolean changed = (frameIndex <= 0)
                            || (curIndices[pixel] != prevIndices[pixel]
                            && colorDistance(palette[curIndices[pixel] & 255], prevColors[pixel]) > distLimit);
                    if (changed) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        if (y < minY) minY = y;
                        if (y > maxY) maxY = y;
                    }
                }
            }

            // When nothing changed, the frame is dropped. The previous written frame then stays up
            // longer, because each delay runs to the next written frame's time.
            if (maxX < 0) continue;

            // For example, changes spanning x = 10 to 19 give a rectangle width of 10.
            int rectW = maxX - minX + 1;
            int rectH = maxY - minY + 1;
            byte[] rectBytes = new byte[rectW * rectH];

            // Each pixel's test reads only its own prev entries, and those are updated after the
            // test, so this pass reproduces the first pass's decisions exactly.
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    int pixel = y * scaledWidth + x;
                    boolean changed = (frameIndex == 0)
                            || (curIndices[pixel] != prevIndices[pixel]
                            && colorDistance(palette[curIndices[pixel] & 255], prevColors[pixel]) > distLimit);
                    if (changed) {
                        // Only changed pixels update the on-screen state. Unchanged pixels inside
                        // the box get the transparent index, so earlier content stays visible
                        // under doNotDispose.
                        prevIndices[pixel] = curIndices[pixel];
                        prevColors[pixel] = palette[curIndices[pixel] & 255];
                        rectBytes[(y - minY) * rectW + (x - minX)] = curIndices[pixel];
                    } else {
                        rectBytes[(y - minY) * rectW + (x - minX)] = (byte) TRANSPARENT_INDEX;
                    }
                }
            }

            optRects.add(new int[]{minX, minY, rectW, rectH});
            optData.add(rectBytes);
            // Start time in seconds of the source frame; for example, sampled index 4 with step 2
            // at 25 fps starts at 0.32 s.
            times.add((double) frameIndex * frameStep / frameRate);
        }

        // The last frame is shown for one sampled step past its start.
        double endTime = (double) sampledFrames.size() * frameStep / frameRate;
        this.frameCount = optRects.size();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // setOutput must come before prepareWriteSequence, and frames may be added only between
        // prepareWriteSequence and endWriteSequence.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        // Closing the MemoryCacheImageOutputStream at the end of the try block flushes its cache
        // into the byte stream, which is why toByteArray is read only after the block.
        try (ImageOutputStream imageOutput = new MemoryCacheImageOutputStream(stream)) {
            writer.setOutput(imageOutput);
            writer.prepareWriteSequence(createStreamMetadata(writer, palette, scaledWidth, scaledHeight));

            IndexColorModel colorModel = buildColorModel(palette);
            for (int i = 0; i < optRects.size(); i++) {
                writeFrame(writer, colorModel, optRects.get(i), optData.get(i), times.get(i),
                        (i + 1 < times.size()) ? times.get(i + 1) : endTime, i == 0);
            }
            writer.endWriteSequence();
        } finally {
            // The writer is disposed whether or not writing threw.
            writer.dispose();
        }
        return stream.toByteArray();
    }

    /**
     * Builds the stream-level metadata: GIF89a, which the transparency and looping extensions
     * require; a logical screen the size of the scaled frames; and a 256-entry global color table.
     * setFromTree replaces the writer's default stream settings with this tree.
     */
    private static IIOMetadata createStreamMetadata(ImageWriter writer, int[] palette, int width, int height) throws IOException {
        IIOMetadata metadata = writer.getDefaultStreamMetadata(writer.getDefaultWriteParam());
        String formatName = metadata.getNativeMetadataFormatName();
        IIOMetadataNode root = new IIOMetadataNode(formatName);

        IIOMetadataNode version = new IIOMetadataNode("Version");
        version.setAttribute("value", "89a");
        root.appendChild(version);

        IIOMetadataNode screenDescriptor = new IIOMetadataNode("LogicalScreenDescriptor");
        screenDescriptor.setAttribute("logicalScreenWidth", Integer.toString(width));
        screenDescriptor.setAttribute("logicalScreenHeight", Integer.toString(height));
        screenDescriptor.setAttribute("colorResolution", "8");
        screenDescriptor.setAttribute("pixelAspectRatio", "0");
        root.appendChild(screenDescriptor);

        IIOMetadataNode colorTable = new IIOMetadataNode("GlobalColorTable");
        colorTable.setAttribute("sizeOfGlobalColorTable", "256");
        colorTable.setAttribute("backgroundColorIndex", "0");
        colorTable.setAttribute("sortFlag", "FALSE");
        for (int i = 0; i < 256; i++) {
            // Entries past the end of the palette, which always includes index 255, are filled
            // with black.
            int color = (i < palette.length) ? palette[i] : 0;
            IIOMetadataNode entry = new IIOMetadataNode("ColorTableEntry");
            entry.setAttribute("index", Integer.toString(i));
            entry.setAttribute("red", Integer.toString((color >> 16) & 255));
            entry.setAttribute("green", Integer.toString((color >> 8) & 255));
            entry.setAttribute("blue", Integer.toString(color & 255));
            colorTable.appendChild(entry);
        }
        root.appendChild(colorTable);
        metadata.setFromTree(formatName, root);
        return metadata;
    }

    private void writeFrame(ImageWriter writer, IndexColorModel colorModel, int[] rect, byte[] data,
                            double startTime, double endTime, boolean firstFrame) throws IOException {
        // The delay is in centiseconds, computed from both rounded times and never less than 2. At
        // 30 fps with step 1, the times 0 and 0.0333 give 3 - 0 = 3; with step 2 the result is 7.
        int delayCenti = Math.max(2, (int) Math.round(endTime * 100) - (int) Math.round(startTime * 100));

        BufferedImage image = new BufferedImage(rect[2], rect[3], BufferedImage.TYPE_BYTE_INDEXED, colorModel);
        // The copy assumes a TYPE_BYTE_INDEXED raster holds one byte per pixel in row-major order,
        // so the rectangle's width*height bytes fill it exactly.
        System.arraycopy(data, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, data.length);

        ImageWriteParam param = writer.getDefaultWriteParam();
        IIOMetadata frameMetadata = writer.getDefaultImageMetadata(
                ImageTypeSpecifier.createFromRenderedImage(image), param);
        String formatName = frameMetadata.getNativeMetadataFormatName();
        IIOMetadataNode metaTree = (IIOMetadataNode) frameMetadata.getAsTree(formatName);

        // The loop iterates backward so indices stay valid while removing. Removing
        // LocalColorTable makes every frame use the global table.
        for (int i = metaTree.getLength() - 1; i >= 0; i--) {
            if (metaTree.item(i).getNodeName().equals("LocalColorTable")) {
                metaTree.removeChild(metaTree.item(i));
            }
        }

        IIOMetadataNode graphicsControl = getOrCreateChild(metaTree, "GraphicControlExtension");
        // doNotDispose leaves each frame on screen, so the next rectangle paints over it.
        graphicsControl.setAttribute("disposalMethod", "doNotDispose");
        graphicsControl.setAttribute("userInputFlag", "FALSE");
        // The first frame always covers the whole canvas with no transparent pixels, so
        // transparency is enabled only from the second frame on.
        graphicsControl.setAttribute("transparentColorFlag", firstFrame ? "FALSE" : "TRUE");
        graphicsControl.setAttribute("delayTime", Integer.toString(delayCenti));
        graphicsControl.setAttribute("transparentColorIndex", Integer.toString(TRANSPARENT_INDEX));

        IIOMetadataNode imageDescriptor = getOrCreateChild(metaTree, "ImageDescriptor");
        // The rectangle is placed at its bounding-box offset within the logical screen.
        imageDescriptor.setAttribute("imageLeftPosition", Integer.toString(rect[0]));
        imageDescriptor.setAttribute("imageTopPosition", Integer.toString(rect[1]));
        imageDescriptor.setAttribute("imageWidth", Integer.toString(rect[2]));
        imageDescriptor.setAttribute("imageHeight", Integer.toString(rect[3]));
        imageDescriptor.setAttribute("interlaceFlag", "FALSE");

        if (firstFrame) {
            // Loop forever
            IIOMetadataNode applicationExt = getOrCreateChild(metaTree, "ApplicationExtensions");
            // The user object bytes are sub-block id 1 followed by a 16-bit little-endian loop
            // count of 0, which players read as repeating without end.
            IIOMetadataNode loopExt = new IIOMetadataNode("ApplicationExtension");
            loopExt.setAttribute("applicationID", "NETSCAPE");
            loopExt.setAttribute("authenticationCode", "2.0");
            loopExt.setUserObject(new byte[]{1, 0, 0});
            applicationExt.appendChild(loopExt);
        }

        frameMetadata.setFromTree(formatName, metaTree);
        writer.writeToSequence(new IIOImage(image, null, frameMetadata), param);
    }

    /**
     * Returns the first child whose name matches, ignoring case, or else appends a new empty
     * child. Attributes set afterward overwrite any existing values.
     */
    private static IIOMetadataNode getOrCreateChild(IIOMetadataNode parent, String childName) {
        for (int i = 0; i < parent.getLength(); i++) {
            if (parent.item(i).getNodeName().equalsIgnoreCase(childName)) {
                return (IIOMetadataNode) parent.item(i);
            }
        }
        IIOMetadataNode child = new IIOMetadataNode(childName);
        parent.appendChild(child);
        return child;
    }

    /**
     * Entries beyond the palette stay 0 (black), and the last argument marks index 255 as
     * transparent in the image's own color model.
     */
    private static IndexColorModel buildColorModel(int[] palette) {
        byte[] reds = new byte[256];
        byte[] greens = new byte[256];
        byte[] blues = new byte[256];
        for (int i = 0; i < palette.length; i++) {
            reds[i] = (byte) (palette[i] >> 16);
            greens[i] = (byte) (palette[i] >> 8);
            blues[i] = (byte) palette[i];
        }
        return new IndexColorModel(8, 256, reds, greens, blues, TRANSPARENT_INDEX);
    }

    /**
     * Quantizes all pixels of all frames to a palette by median cut over 15-bit color bins,
     * refined by a few k-means passes. The result has one color per bucket, at most 255 and at
     * least one, so index 255 stays free.
     */
    static int[] buildPalette(List<int[]> frames) {
        // Histogram over 15-bit RGB bins
        int[] histogram = new int[32768];
        // Three running sums per bin (32768 * 3) let each bin's centroid be its true mean color
        // rather than the bin corner.
        long[] sums = new long[98304];

        for (int[] frame : frames) {
            for (int pixel : frame) {
                // Keeps the top 5 bits of each channel. For example, 0xFF8040 gives red 31, green
                // 16 and blue 8, so the bin is 31744 + 512 + 8 = 32264.
                int bin = ((pixel >> 9) & 31744) | ((pixel >> 6) & 992) | ((pixel >> 3) & 31);
                histogram[bin]++;
                sums[bin * 3] += (pixel >> 16) & 255;
                sums[bin * 3 + 1] += (pixel >> 8) & 255;
                sums[bin * 3 + 2] += pixel & 255;
            }
        }

        int distinctColors = 0;
        for (int count : histogram) if (count > 0) distinctColors++;

        int[] keys = new int[distinctColors];
        int[] weights = new int[distinctColors];
        double[][] centroids = new double[distinctColors][3];
        // keys, weights and centroids are parallel arrays in ascending bin order, and buckets hold
        // indices into them.
        for (int bin = 0, idx = 0; bin < histogram.length; bin++) {
            if (histogram[bin] > 0) {
                keys[idx] = bin;
                for (int c = 0; c < 3; c++) centroids[idx][c] = (double) sums[bin * 3 + c] / histogram[bin];
                weights[idx++] = histogram[bin];
            }
        }

        // Median cut into at most 255 buckets, keeping index 255 for transparency
        List<int[]> buckets = new ArrayList<>();
        int[] allBins = new int[distinctColors];
        for (int i = 0; i < distinctColors; i++) allBins[i] = i;
        buckets.add(allBins);

        // The loop ends at 255 buckets or when every bucket has a single bin. A bucket of two
        // distinct bins always differs in some channel, so it has a positive span and a score of
        // at least 1.
        while (buckets.size() < 255) {
            int worstBucket = -1;
            long worstScore = 0;
            int splitChannel = 0;

            for (int bi = 0; bi < buckets.size(); bi++) {
                int[] bucketBins = buckets.get(bi);
                if (bucketBins.length < 2) continue;

                int[] mins = {31, 31, 31};
                int[] maxes = {0, 0, 0};
                long weightSum = 0;
                for (int idx : bucketBins) {
                    int key = keys[idx];
                    for (int c = 0; c < 3; c++) {
                        // The shifts are 10, 5 and 0 for red, green and blue.
                        int component = (key >> (10 - 5 * c)) & 31;
                        mins[c] = Math.min(mins[c], component);
                        maxes[c] = Math.max(maxes[c], component);
                    }
                    weightSum += weights[idx];
                }

                int bestSpan = -1, bestChannel = 0;
                // Spans are weighted 3, 4 and 2. For example, raw spans r=10, g=8, b=12 give 30,
                // 32 and 24, so green is split.
                int[] luma = {3, 4, 2};
                for (int c = 0; c < 3; c++) {
                    if ((maxes[c] - mins[c]) * luma[c] > bestSpan) {
                        bestSpan = (maxes[c] - mins[c]) * luma[c];
                        bestChannel = c;
                    }
                }

                if (bestSpan > 0) {
                    // Larger and more spread-out buckets split first, with the square root
                    // tempering the pull of very frequent colors.
                    long score = (long) Math.sqrt(weightSum) * bestSpan;
                    if (score > worstScore) {
                        worstScore = score;
                        worstBucket = bi;
                        splitChannel = bestChannel;
                    }
                }
            }

            if (worstBucket < 0) break;

            int[] toSplit = buckets.remove(worstBucket);
            int shift = 10 - 5 * splitChannel;
            Integer[] binRef = new Integer[toSplit.length];
            for (int i = 0; i < toSplit.length; i++) binRef[i] = toSplit[i];
            // Ties on the split channel fall back to the whole key, so the order, and hence the
            // palette, is deterministic.
            Arrays.sort(binRef, (a, b) -> {
                int cmp = ((keys[a] >> shift) & 31) - ((keys[b] >> shift) & 31);
                return cmp != 0 ? cmp : Integer.compare(keys[a], keys[b]);
            });

            long totalW = 0;
            for (int idx : toSplit) totalW += weights[idx];
            long runW = 0;
            int cut = 1;
            // The cut falls at the weighted median. For example, weights 5, 1, 1, 3 (total 10)
            // reach 5*2 >= 10 at once, so cut = 1. Because the loop stops at length - 1, both
            // halves are always non-empty.
            for (int i = 0; i < binRef.length - 1; i++) {
                runW += weights[binRef[i]];
                cut = i + 1;
                if (runW * 2 >= totalW) break;
            }
            int[] left = new int[cut];
            int[] right = new int[binRef.length - cut];
            for (int i = 0; i < binRef.length; i++) {
                if (i < cut) left[i] = binRef[i];
                else right[i - cut] = binRef[i];
            }
            buckets.add(left);
            buckets.add(right);
        }

        int bucketCount = buckets.size();
        double[][] palette = new double[bucketCount][3];
        for (int bi = 0; bi < bucketCount; bi++) {
            double total = 0;
            for (int idx : buckets.get(bi)) {
                double w = weights[idx];
                for (int c = 0; c < 3; c++) palette[bi][c] += w * centroids[idx][c];
                total += w;
            }
            // The floor avoids 0/0; a bucket can only be empty when there are no pixels at all,
            // and it then yields black.
            for (int c = 0; c < 3; c++) palette[bi][c] /= Math.max(1e-9, total);
        }

        // A few k-means passes to refine the bucket averages
        int[] assignment = new int[distinctColors];
        // In each pass, every bin's centroid joins the nearest palette color under the 3,4,2
        // weighting, and each color then moves to its members' weighted mean. A color with no
        // members keeps its previous value.
        for (int iter = 0; iter < 4; iter++) {
            double[][] acc = new double[bucketCount][4];
            for (int idx = 0; idx < distinctColors; idx++) {
                double r = centroids[idx][0], g = centroids[idx][1], b = centroids[idx][2];
                int best = 0;
                double bestDist = Double.MAX_VALUE;
                for (int p = 0; p < bucketCount; p++) {
                    double dr = r - palette[p][0], dg = g - palette[p][1], db = b - palette[p][2];
                    double dist = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = p;
                    }
                }
                assignment[idx] = best;
                double w = weights[idx];
                acc[best][0] += w * r;
                acc[best][1] += w * g;
                acc[best][2] += w * b;
                acc[best][3] += w;
            }
            for (int p = 0; p < bucketCount; p++) {
                if (acc[p][3] > 0) for (int c = 0; c < 3; c++) palette[p][c] = acc[p][c] / acc[p][3];
            }
        }

        int[] result = new int[Math.max(bucketCount, 1)];
        for (int p = 0; p < bucketCount; p++) {
            // Each channel is rounded, clamped to 0..255 and packed as 0xRRGGBB.
            result[p] = clampByte(palette[p][0]) << 16 | clampByte(palette[p][1]) << 8 | clampByte(palette[p][2]);
        }
        return result;
    }

    private static int clampByte(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * 4x4 Bayer thresholds 0 to 15, stored row-major.
     */
    private static final float[] bayerMatrix = {
            0, 8, 2, 10, 12, 4, 14, 6,
            3, 11, 1, 9, 15, 7, 13, 5
    };

    // Ordered 4x4 dithering onto the palette, with a cache keyed by 6-bit-per-channel color
    private void ditherRows(int[] frame, int width, int height, int[] palette, byte[] colorCache, byte[] result) {
        float strength = ditherAmount * 2.2f;
        for (int y = 0, pixel = 0; y < height; y++) {
            for (int x = 0; x < width; x++, pixel++) {
                int rgb = frame[pixel];
                // At strength 0.99, matrix value 0 gives round(-7.425) = -7 and value 15 gives +7.
                // The same offset is added to all three channels.
                int offset = Math.round((bayerMatrix[((y & 3) << 2) + (x & 3)] - 7.5f) * strength);
                int r = clampChannel(((rgb >> 16) & 255) + offset);
                int g = clampChannel(((rgb >> 8) & 255) + offset);
                int b = clampChannel((rgb & 255) + offset);
                // Dropping the low 2 bits leaves 64 levels per channel, giving 262144 keys to
                // match the cache size.
                int cacheKey = (r >> 2) << 12 | (g >> 2) << 6 | (b >> 2);
                byte index = colorCache[cacheKey];
                if (index == -1) {
                    // The search uses the middle of the 4-wide level (red 200 to 203 searches
                    // 202), so every color sharing a key gets the same cached index.
                    index = (byte) findClosestIndex(palette, (r & 252) + 2, (g & 252) + 2, (b & 252) + 2);
                    colorCache[cacheKey] = index;
                }
                result[pixel] = index;
            }
        }
    }

    private static int clampChannel(int v) {
        return v < 0 ? 0 : Math.min(MAX_CHANNEL_VALUE, v);
    }

    /**
     * A linear scan using the 3,4,2 weighted squared distance; ties keep the lower index, and the
     * largest distance (9 * 65025) fits in an int.
     */
    private static int findClosestIndex(int[] palette, int r, int g, int b) {
        int closestIndex = 0;
        int closestDist = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int color = palette[i];
            int dr = r - ((color >> 16) & MAX_CHANNEL_VALUE);
            int dg = g - ((color >> 8) & MAX_CHANNEL_VALUE);
            int db = b - (color & MAX_CHANNEL_VALUE);
            int dist = 3 * dr * dr + 4 * dg * dg + 2 * db * db;
            if (dist < closestDist) {
                closestDist = dist;
                closestIndex = i;
            }
        }
        return closestIndex;
    }

    /**
     * Uses the same weighting divided by 3, on the scale of threshold squared; for example, a
     * difference of 10 in every channel gives 900/3 = 300.
     */
    private static int colorDistance(int a, int b) {
        int dr = ((a >> 16) & 255) - ((b >> 16) & 255);
        int dg = ((a >> 8) & 255) - ((b >> 8) & 255);
        int db = (a & 255) - (b & 255);
        return (dr * dr * 3 + dg * dg * 4 + db * db * 2) / 3;
    }

    // Area-averaging resample
    public static int[] scaleImage(int[] source, int srcWidth, int srcHeight, int destWidth, int destHeight) {
        int[] result = new int[destWidth * destHeight];
        for (int y = 0; y < destHeight; y++) {
            float sourceTop = (float) y * srcHeight / destHeight;
            float sourceBottom = (float) (y + 1) * srcHeight / destHeight;
            for (int x = 0; x < destWidth; x++) {
                float sourceLeft = (float) x * srcWidth / destWidth;
                float sourceRight = (float) (x + 1) * srcWidth / destWidth;
                float totalR = 0, totalG = 0, totalB = 0, totalWeight = 0;
                // Rounding the top edge down and the bottom edge up, capped at the source height,
                // visits every partially covered row.
                for (int sy = (int) sourceTop; sy < Math.min(srcHeight, (int) Math.ceil(sourceBottom)); sy++) {
                    float overlapY = Math.min(sourceBottom, sy + 1) - Math.max(sourceTop, sy);
                    for (int sx = (int) sourceLeft; sx < Math.min(srcWidth, (int) Math.ceil(sourceRight)); sx++) {
                        float overlapX = Math.min(sourceRight, sx + 1) - Math.max(sourceLeft, sx);
                        float weight = overlapX * overlapY;
                        int pixel = source[sy * srcWidth + sx];
                        totalR += ((pixel >> 16) & 255) * weight;
                        totalG += ((pixel >> 8) & 255) * weight;
                        totalB += (pixel & 255) * weight;
                        totalWeight += weight;
                    }
                }
                // Weighted averages cannot leave the input range, so each channel stays within
                // 0..255, and the alpha byte is 0.
                result[y * destWidth + x] = Math.round(totalR / totalWeight) << 16 | Math.round(totalG / totalWeight) << 8 | Math.round(totalB / totalWeight);
            }
        }
        return result;
    }
}
