/*
 * Holds the numeric constants of the relay wire format and the helpers that build and parse
 * forwarded frames. wrap turns a framed payload into a TYPE_FORWARD frame. On the receiving side,
 * once the 4-byte length prefix has been removed, readLength and unwrap read the source id and the
 * data back out of that same layout. readInt and writeInt are the big-endian primitives both
 * directions use, so every multi-byte field is stored most significant byte first.
 */
package org.example.portmap;

import java.util.Arrays;

/** Relay wire constants and frame codec, shared by client and server. */
public final class Protocol {
    public static final int HEADER_SIZE = 5;          // length(4) + type(1)
    public static final int LENGTH_PREFIX_SIZE = 4;

    private Protocol() {}

    /**
     * Set once at class load. Boolean.getBoolean is true only when the named system property
     * equals "true", which selects the alternate port.
     */
    public static final int DEFAULT_PORT = Boolean.getBoolean("cragnarok.quiet") ? 27916 : 27016;

    // Packet type bytes
    public static final int TYPE_BASE = 100;
    public static final int TYPE_BLOCK_OP = 100;
    public static final int TYPE_COMBAT_HIT = 101;
    public static final int TYPE_DAMAGE_EVENT = 102;
    public static final int TYPE_ENTITY_VARIANT = 103;
    public static final int TYPE_ENTITY_LOOK = 104;
    public static final int TYPE_JOIN_REQUEST = 105;
    public static final int TYPE_JOIN_ACCEPT = 106;
    public static final int TYPE_WORLD_DONE = 107;
    public static final int TYPE_POSITION_RELAY = 108;
    public static final int TYPE_CLIENT_DISCONNECT = 109;
    public static final int TYPE_FORWARD = 110;
    public static final int TYPE_ROOM_REPLY = 111;
    public static final int TYPE_ROOM_NOTIFY = 112;
    public static final int TYPE_PEER_SIGNAL = 113;
    public static final int TYPE_PEER_SEND = 114;
    public static final int TYPE_PUNCH_INFO = 115;
    public static final int TYPE_PUNCH_CONFIRM = 116;
    public static final int TYPE_PEER_INFO = 117;

    public static final int WIRE_ERROR_100 = -100;
    public static final int WIRE_ERROR_99 = -99;

    public static final int ROOM_STATE_0 = 0;
    public static final int ROOM_STATE_1 = 1;
    public static final int RS_WAITING = 2;
    public static final int ROOM_STATE_3 = 3;

    public static final int WIRE_ERROR_125 = -125;
    public static final int WIRE_ERROR_126 = -126;

    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;

    public static final int TYPE_118 = 118;
    public static final int TYPE_119 = 119;
    public static final int TYPE_120 = 120;
    public static final int TYPE_121 = 121;
    public static final int TYPE_122 = 122;
    public static final int TYPE_123 = 123;
    public static final int TYPE_124 = 124;
    public static final int TYPE_125 = 125;
    public static final int TYPE_126 = 126;
    public static final int TYPE_127 = 127;

    public static final int PID_NONE = -1;
    public static final int PID_FORWARD = -1;

    public static final int ROLE_HOST = 0;
    public static final int ROLE_CLIENT = 1;

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;

    public static final int LIMIT_15 = 15;
    public static final int NONE = -1;

    public static final int VERSION = 2;

    public static final int LIMIT_12 = 12;
    public static final int LIMIT_7 = 7;
    public static final int SIZE_160 = 160;

    public static final int MAX_PEERS = 32;
    public static final int SIZE_LARGE = 32;
    public static final int SIZE_32 = 32;

    public static final int SIZE_1_MB = 1024 * 1024;
    public static final int MAX_TOTAL_BYTES = 32 * 1024 * 1024;

    public static final long TIMEOUT_MS = 15_000L;
    public static final long LONG_TIMEOUT_MS = 120_000L;

    /**
     * Wrap a framed client payload for relaying. The result is
     * [length(4)][TYPE_FORWARD][sourcePlayerId(4)][dataLen(4)][data...], where data is the
     * payload without its 4-byte length prefix.
     */
    public static byte[] wrap(int sourcePlayerId, byte[] framedPayload) {
        // The input's own length prefix is skipped, not read, and dataLen comes from the array
        // length instead. A 10-byte framed payload gives dataLen 6 and a 19-byte result. Callers
        // must pass at least the 4 prefix bytes.
        int dataLen = framedPayload.length - 4;
        // 13 is the 4-byte prefix plus 1 type byte, a 4-byte id and a 4-byte dataLen. The written
        // length leaves out the prefix, so it is 9 + dataLen, which is 15 for 6 data bytes.
        byte[] result = new byte[13 + dataLen];
        // length covers everything after the 4-byte prefix
        writeInt(result, 0, 9 + dataLen);
        result[4] = (byte) TYPE_FORWARD;
        writeInt(result, 5, sourcePlayerId);
        writeInt(result, 9, dataLen);
        System.arraycopy(framedPayload, 4, result, 13, dataLen);
        return result;
    }

    /** Read the source player id of a wrapped message given without its length prefix. */
    public static int readLength(byte[] payload) {
        // Offset 1 skips the type byte, so this returns the sourcePlayerId field that wrap wrote
        // at offset 5 of the full frame.
        return readInt(payload, 1);
    }

    /**
     * Return the data carried by a wrapped message given without its length prefix:
     * [type(1)][sourcePlayerId(4)][dataLen(4)][data...].
     */
    public static byte[] unwrap(byte[] payload) {
        int dataLen = readInt(payload, 5);
        // A negative or oversized declared length is rejected before copying, so a corrupt frame
        // raises IllegalArgumentException rather than failing inside the copy. For example, a
        // 15-byte payload allows dataLen up to 6. Any bytes after the declared data are ignored.
        if (dataLen < 0 || dataLen > payload.length - 9) {
            throw new IllegalArgumentException("bad data length " + dataLen + " for a message of " + payload.length + " bytes");
        }
        return Arrays.copyOfRange(payload, 9, 9 + dataLen);
    }

    public static int readInt(byte[] data, int offset) {
        // Masking each byte with 0xFF stops sign extension, so bytes 00 00 01 02 read as 258 and
        // FF FF FF FF as -1. The call throws if fewer than 4 bytes remain after offset.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
            | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        // Unsigned shifts with byte casts keep the low 8 bits of each step, writing the most
        // significant byte first. 258 becomes 00 00 01 02, the exact inverse of readInt.
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }
}
