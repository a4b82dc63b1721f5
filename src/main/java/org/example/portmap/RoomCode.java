package org.example.portmap;

import java.util.Locale;

/** Room code constants and normalization. */
public final class RoomCode {
    // Room status codes -120..-117.
    public static final int ROOM_STATUS_120 = -120;
    public static final int ROOM_STATUS_119 = -119;
    public static final int ROOM_STATUS_118 = -118;
    public static final int ROOM_STATUS_117 = -117;

    /**
     * With a 32-character alphabet, this gives 32^6 = 1,073,741,824 possible codes.
     */
    public static final int CODE_LENGTH = 6;

    // 32 characters - no 0/O or 1/I.
    public static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    /** Lifetime of a code, in milliseconds. */
    public static final long CODE_TTL_MS = 60_000;

    private RoomCode() {}

    /**
     * Canonical form of a typed code — uppercase, spaces and dashes stripped, so a code written
     * as {@code ABC-234} matches one stored as {@code ABC234}. Returns empty when the input can't
     * be a code: wrong length, or a character outside {@link #ALPHABET}.
     */
    public static String normalize(String raw) {
        StringBuilder out = new StringBuilder();
        // Uppercasing comes before the alphabet check, so "abc-234" normalizes to "ABC234". A null
        // input throws.
        for (char c : raw.toUpperCase(Locale.ROOT).toCharArray()) {
            if (c == ' ' || c == '-') continue;
            if (ALPHABET.indexOf(c) < 0) return "";
            out.append(c);
        }
        // The length is counted after spaces and dashes are stripped.
        return out.length() == CODE_LENGTH ? out.toString() : "";
    }
}
