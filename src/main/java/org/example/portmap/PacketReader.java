package org.example.portmap;

/** The packet reader under its short name: {@link PacketCodec.PacketReader}. */
public class PacketReader extends PacketCodec.PacketReader {
    public PacketReader(byte[] data) {
        super(data);
    }
}
