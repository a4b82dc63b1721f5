package org.example.hud;

import java.util.Random;

/**
 * Process-wide settings and the shared random source that entities draw their start values from.
 */
public final class Config {

    private static final Random RANDOM = new Random();

    private Config() {}

    /** A value in [0, 1) from the shared random source. */
    public static double nextRandom() {
        return RANDOM.nextDouble();
    }
}
