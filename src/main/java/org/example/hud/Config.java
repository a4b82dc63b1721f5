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

    // The minecart debug switch
    /** The cart to mount on frame 60 while the dev key is held (-Dcragnarok.debugCart=N); -1 for none. */
    static final int debugCartIndex = Integer.getInteger("cragnarok.debugCart", -1);

    // The training ground's spawn settles onto the ground below (-Dcragnarok.groundSnap=false keeps the spawn height)
    static final boolean groundSnap = Boolean.parseBoolean(System.getProperty("cragnarok.groundSnap", "true"));
}
