/*
 * Produces repeatable gradient noise from a seed. The constructor shuffles 0..255 into a
 * permutation table, which is never changed afterwards. noise3D hashes a point's lattice cell
 * through that table to pick a gradient at each of the cube's eight corners, then blends the
 * corner values with a smoothed curve. noise2D samples a fixed z plane, and the fractal methods
 * add octaves of rising frequency and halving weight.
 */
package org.example.terrain;

import java.util.Random;

/**
 * Perlin Noise implementation for 3D/2D noise generation.
 * Uses a permutation table to generate pseudo-random gradients.
 */
public final class PerlinNoise {
    private final int[] permutation;

    public PerlinNoise(long seed) {
        // 512 entries let chained lookups like permutation[A + 1] reach index 511 without
        // wrapping, since A is at most 255 + 255.
        this.permutation = new int[512];
        // Initial permutation table (0..255)
        int[] p = new int[256];
        for (int i = 0; i < 256; i++) p[i] = i;

        // Shuffle the permutation table using the seed
        Random rnd = new Random(seed);
        // Fisher-Yates shuffle: each step swaps slot i with a random slot in 0..i, so the same
        // seed always yields the same table.
        for (int i = 255; i > 0; i--) {
            int rIndex = rnd.nextInt(i + 1);
            int temp = p[i];
            p[i] = p[rIndex];
            p[rIndex] = temp;
        }

        // Duplicate to avoid bounds wrapping
        for (int i = 0; i < 512; i++) {
            permutation[i] = p[i & 255];
        }
    }

    private static int fastFloor(double value) {
        // The cast truncates toward zero, so negative non-integers step down one: -1.3 casts to
        // -1, and -1.3 < -1 gives -2.
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static double fade(double t) {
        // 6t^5 - 15t^4 + 10t^3
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    private static double gradient(int hash, double x, double y, double z) {
        // The low four bits pick a gradient direction. For example, h = 5 gives u = x and v = z,
        // then bit 0 negates u, giving -x + z.
        int h = hash & 15;
        double u = h < 8 ? x : y;
        double v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
        return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
    }

    public double noise3D(double x, double y, double z) {
        int X = fastFloor(x);
        int Y = fastFloor(y);
        int Z = fastFloor(z);

        // After this step x, y and z are offsets within the cell, in [0, 1).
        x -= X;
        y -= Y;
        z -= Z;

        // Masking after taking the fraction makes the lattice repeat every 256 units while the
        // offsets stay unchanged.
        X &= 255;
        Y &= 255;
        Z &= 255;

        double u = fade(x);
        double v = fade(y);
        double w = fade(z);

        int A = permutation[X] + Y;
        int AA = permutation[A] + Z;
        int AB = permutation[A + 1] + Z;
        int B = permutation[X + 1] + Y;
        int BA = permutation[B] + Z;
        int BB = permutation[B + 1] + Z;

        // The corner values are blended along x first, then y, then z, weighted by the faded
        // offsets.
        return lerp(w, lerp(v, lerp(u, gradient(permutation[AA], x, y, z),
                                       gradient(permutation[BA], x - 1, y, z)),
                               lerp(u, gradient(permutation[AB], x, y - 1, z),
                                       gradient(permutation[BB], x - 1, y - 1, z))),
                       lerp(v, lerp(u, gradient(permutation[AA + 1], x, y, z - 1),
                                       gradient(permutation[BA + 1], x - 1, y, z - 1)),
                               lerp(u, gradient(permutation[AB + 1], x, y - 1, z - 1),
                                       gradient(permutation[BB + 1], x - 1, y - 1, z - 1))));
    }

    public double noise2D(double x, double y) {
        return noise3D(x, y, 0.5); // Fixed z value for 2D maps
    }

    public double fractalNoise2D(double x, double y, int octaves) {
        double value = 0.0;
        double amplitude = 1.0;
        double max = 0.0;
        // For 3 octaves the weights are 1, 0.5 and 0.25, so max is 1.75, and dividing keeps the
        // sum in the range of one octave. With zero octaves the result is 0.0 / 0.0, which is NaN.
        for (int i = 0; i < octaves; i++) {
            value += noise2D(x, y) * amplitude;
            max += amplitude;
            amplitude *= 0.5;
            x *= 2.03;
            y *= 2.03;
        }
        return value / max;
    }

    public double fractalNoise3D(double x, double y, double z, int octaves) {
        double value = 0.0;
        double amplitude = 1.0;
        double max = 0.0;
        for (int i = 0; i < octaves; i++) {
            value += noise3D(x, y, z) * amplitude;
            max += amplitude;
            amplitude *= 0.5;
            x *= 2.03;
            y *= 2.03;
            z *= 2.03;
        }
        return value / max;
    }

    // The generators read the same noise under these names.
    public double sample(double x, double y) { return noise2D(x, y); }
    public double sample(double x, double y, int octaves) { return fractalNoise2D(x, y, octaves); }
    public double sample(double x, double y, double z) { return noise3D(x, y, z); }
    public double sample(double x, double y, double z, int octaves) { return fractalNoise3D(x, y, z, octaves); }
    public double fbm(double x, double y, int octaves) { return fractalNoise2D(x, y, octaves); }
    public double fractal(double x, double y, int octaves) { return fractalNoise2D(x, y, octaves); }
    public double evaluate(double x, double y, double z) { return noise3D(x, y, z); }
}
