package org.example.server;

/** Holder of {@link Artifact}, a profile's rating in one ranked season. */
final class ColorUtil {
    private ColorUtil() {}

    /** One profile's standing in a ranked season: rating, deviation and volatility, its record. */
    static final class Artifact {
        final String id;
        String name;
        int hero;
        double rating;
        double deviation;
        double volatility;
        int matches;
        int wins;
        int peak;
        long lastDay;

        Artifact(String id) { this.id = id; }
    }
}
