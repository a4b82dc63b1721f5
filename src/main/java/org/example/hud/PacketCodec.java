/*
 * Encodes and decodes one enemy's network state: type id, pulse, a flag byte and variant, then
 * optional shield, armor and rise fields that follow only when their flag bit is set. writeEnemy
 * and readEnemy must keep the same order: shield int, then armor int, then the rise short and slot
 * byte.
 */
package org.example.hud;

import org.example.portmap.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;

final class PacketCodec {

    private static final int FLAG_BRUTAL = 0x01;
    private static final int FLAG_FORTIFIED = 0x02;
    private static final int FLAG_FLAGGED = 0x04;
    private static final int FLAG_ARMORED = 0x08;   // armorValue int
    private static final int FLAG_FROST = 0x10;
    private static final int FLAG_SHIELDED = 0x20;  // shieldValue int
    private static final int FLAG_RISEN = 0x40;     // riseTimer + riseSlot tail

    private PacketCodec() {}

    static void writeEnemy(PacketWriter w, Enemy e) {
        int flags = (e.brutal    ? FLAG_BRUTAL    : 0)
                | (e.fortified ? FLAG_FORTIFIED : 0)
                | (e.flagged   ? FLAG_FLAGGED   : 0)
                | (e.armorValue  != 0 ? FLAG_ARMORED  : 0)
                | (e.frostTimer  > 0f ? FLAG_FROST    : 0)
                | (e.shieldValue != 0 ? FLAG_SHIELDED : 0);
        int riseFlag = (e.riseTimer != 0 || e.risen) ? FLAG_RISEN : 0;
        w.writeByte(e.typeId)
                .writeByte(Math.min(255, Math.round(e.pulse * 50f)))  // 1/50 steps, capped at 255
                .writeByte(flags | riseFlag)
                .writeByte(e.variant);
        if ((flags & FLAG_SHIELDED) != 0) w.writeInt(e.shieldValue);
        if ((flags & FLAG_ARMORED)  != 0) w.writeInt(e.armorValue);
        if (riseFlag != 0) {
            // low 9 bits carry the timer, bit 14 the risen flag
            w.writeShort((e.riseTimer & 0x01FF) | (e.risen ? 0x4000 : 0)).writeByte(e.riseSlot);
        }
    }

    static void readEnemy(PacketReader r, Enemy e) {
        byte type = (byte) r.readByte();
        float pulse = r.readUnsignedByte() / 50f;
        int flags = r.readUnsignedByte();
        e.variant = (byte) r.readByte();
        e.shieldValue = (flags & FLAG_SHIELDED) != 0 ? r.readInt() : 0;
        e.armorValue  = (flags & FLAG_ARMORED)  != 0 ? r.readInt() : 0;
        if ((flags & FLAG_RISEN) != 0) {
            // Masking with 0xFFFF reads the short as unsigned before the timer bits and bit 14 are
            // extracted.
            int packed = r.readShort() & 0xFFFF;
            e.riseTimer = packed & 0x01FF;
            e.risen = (packed & 0x4000) != 0;
            e.riseSlot = (byte) r.readByte();
        } else {
            e.riseTimer = 0;
            e.riseSlot = 0;
            e.risen = false;
        }
        // Comparing against the old typeId must happen before the next line overwrites it; within
        // the same type, a received pulse only replaces the local one when they differ by more
        // than 0.15.
        if (type != e.typeId || Math.abs(e.pulse - pulse) > 0.15f) e.pulse = pulse;
        e.typeId     = type;
        e.brutal     = (flags & FLAG_BRUTAL)     != 0;
        e.fortified  = (flags & FLAG_FORTIFIED)  != 0;
        e.flagged    = (flags & FLAG_FLAGGED)    != 0;
        // FROST keeps any longer local timer, else a minimal 0.01 s one; cleared when unset.
        e.frostTimer = (flags & FLAG_FROST) != 0 ? Math.max(e.frostTimer, 0.01f) : 0f;
    }
}
