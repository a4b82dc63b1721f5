/*
 * Implements Transport as an unusable stub. isSupported reports false, the private constructor
 * allows no instances, send throws, and stats report UNAVAILABLE.
 */
package org.example.portmap;

// Placeholder transport: Steam networking is not included in this build.
public final class SteamTransport implements Transport {

    private SteamTransport() {}

    public static boolean isSupported() { return false; }

    @Override public void send(byte[] data, SendMode mode) { throw new UnsupportedOperationException("Steam networking is not built in"); }
    @Override public boolean isConnected() { return false; }
    @Override public void close() {}
    @Override public Kind transportKind() { return Kind.STEAM; }
    @Override public Stats stats() { return Stats.UNAVAILABLE; }
}
