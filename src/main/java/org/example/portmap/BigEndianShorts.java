/*
 * Packs and unpacks big-endian 16- and 64-bit values in byte arrays, with the 64-bit ones built
 * from two 32-bit halves through Protocol. It also writes and reads PendingMessage candidate lists
 * through the packet writer and reader in one layout, so both ends must use writeCandidates and
 * readCandidates together.
 */
package org.example.portmap;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/** Big-endian fields in raw datagrams, and the candidate address lists peers trade. */
public final class BigEndianShorts {

    /** A candidate address of a peer; {@code kind} tells where it came from (1 local, 2 mapped, 3 LAN, 4 public). */
    public record PendingMessage(int kind, InetSocketAddress address) {}

    private BigEndianShorts() {}

    /** Unsigned: 0..65535. */
    public static int readShort(byte[] data, int offset) {
        // Masking each byte with 0xFF stops sign extension: bytes 0xFF 0xFF give 65535, not -1.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static void writeShort(byte[] data, int offset, int value) {
        // Only the low 16 bits of value are stored; 65541 (0x10005) is written as 0x00 0x05.
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    public static long readLong(byte[] data, int offset) {
        // The low half is masked to an unsigned long; without that a negative low int would set
        // all 32 upper bits.
        return ((long) Protocol.readInt(data, offset) << 32) | (Protocol.readInt(data, offset + 4) & 0xFFFFFFFFL);
    }

    public static void writeLong(byte[] data, int offset, long value) {
        Protocol.writeInt(data, offset, (int) (value >>> 32));
        Protocol.writeInt(data, offset + 4, (int) value);
    }

    public static boolean isLanAddress(InetAddress address) {
        // True for site-local (private-range) and link-local addresses, IPv4 or IPv6.
        return address.isSiteLocalAddress() || address.isLinkLocalAddress();
    }

    /** [count]{[kind][address length][address][port]} */
    public static void writeCandidates(PacketCodec.PacketWriter writer, List<PendingMessage> candidates) {
        writer.writeByte(candidates.size());
        for (PendingMessage candidate : candidates) {
            // Raw bytes, 4 for IPv4 or 16 for IPv6, so the length byte lets the reader size its
            // array.
            byte[] address = candidate.address().getAddress().getAddress();
            writer.writeByte(candidate.kind()).writeByte(address.length);
            for (byte b : address) writer.writeByte(b);
            writer.writeShort(candidate.address().getPort());
        }
    }

    public static List<PendingMessage> readCandidates(PacketCodec.PacketReader reader) {
        int count = reader.readUnsignedByte();
        List<PendingMessage> candidates = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int kind = reader.readUnsignedByte();
            byte[] address = new byte[reader.readUnsignedByte()];
            for (int b = 0; b < address.length; b++) address[b] = (byte) reader.readByte();
            // The mask turns a signed short into a port from 0 to 65535.
            int port = reader.readShort() & 0xFFFF;
            try {
                // getByAddress accepts only 4 or 16 bytes; any other length, zero included, ends
                // in the exception below.
                candidates.add(new PendingMessage(kind, new InetSocketAddress(InetAddress.getByAddress(address), port)));
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("bad candidate address of " + address.length + " bytes");
            }
        }
        return candidates;
    }
}
