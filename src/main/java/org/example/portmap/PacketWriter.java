package org.example.portmap;

/** The packet builder under its short name: {@link PacketCodec.PacketWriter}. */
public class PacketWriter extends PacketCodec.PacketWriter {
    public PacketWriter(int type) {
        super(type);
    }
}
