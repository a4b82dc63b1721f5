package org.example.hud;

import org.example.cloth.Pose;
import org.example.portmap.PacketCodec;
import org.joml.Vector3f;

/** Camera override state for one frame, packed into a few bytes. */
final class CameraDelta {
    /**
     * Bits 1 to 5 only raise cues in applyTo. Bits 6 to 8 also decide which optional bytes follow
     * in write and read.
     */
    static final int FLAG_ARG1 = 0x01, FLAG_ARG2 = 0x02, FLAG_ARG3 = 0x04, FLAG_ARG4 = 0x08;
    static final int FLAG_ARG5 = 0x10, FLAG_ARG6 = 0x20, FLAG_ARG7 = 0x40, FLAG_ARG8 = 0x80;
    static final int MODE_ARG1 = 0x01, MODE_ARG2 = 0x02, MODE_ARG3 = 0x10, MODE_ARG4 = 0x80;

    int flags;
    int packedBits;
    private boolean wasFlagged;
    /** Opacity in [0,1], sent in 4 bits. */
    float opacity;
    /** Tint in [0,1], sent in 4 bits. */
    float tint;
    /** Orbit yaw in radians. */
    float yaw;
    /** Orbit range, sent as 0..255. */
    float range;
    /** Side index, 2 bits. */
    int sideIndex;
    /** Accumulated offset, sent in half units. */
    final Vector3f offset = new Vector3f();
    /** Heading yaw in radians. */
    float heading;
    /** The orbit yaw as a horizontal unit vector (where a hit came from, for a flinch). */
    final Vector3f hitDirection = new Vector3f(0f, 0f, -1f);

    void setFirstFlag() {
        flags |= FLAG_ARG1;
    }

    void setYawAndSide(float yaw, int sideIndex, float range) {
        flags |= FLAG_ARG6;
        this.yaw = yaw;
        hitDirection.set((float) Math.sin(yaw), 0f, -(float) Math.cos(yaw));
        this.sideIndex = sideIndex;
        // The range keeps the largest value seen since the last reset, across merges and reads.
        this.range = Math.max(this.range, range);
    }

    void addOffset(float dx, float dy, float dz) {
        flags |= FLAG_ARG7;
        offset.add(dx, dy, dz);
    }

    void setHeading(float x, float z) {
        flags |= FLAG_ARG8;
        heading = (float) Math.atan2(x, -z);
    }

    /** Overlays another delta onto this one. */
    void mergeFrom(CameraDelta other) {
        if ((other.flags & FLAG_ARG6) != 0)
            setYawAndSide(other.yaw, other.sideIndex, other.range);
        if ((other.flags & FLAG_ARG7) != 0)
            addOffset(other.offset.x, other.offset.y, other.offset.z);
        if ((other.flags & FLAG_ARG8) != 0)
            heading = other.heading;
        // The flags are OR-ed and the offsets add up. Opacity, tint and packedBits are overwritten
        // by the other delta's values.
        flags |= other.flags;
        opacity = other.opacity;
        tint = other.tint;
        packedBits = other.packedBits;
    }

    /** Packs the player's movement state and the side index into the status byte. */
    static int encodeCamera(PlayerController player, int mantleSideIndex) {
        // Bit layout: bits 0-1 hold the movement mode (mantling 2 wins over lunging 1), bits 2-3
        // the lunge direction (negative becomes 0), bit 4 diving, bits 5-6 the side, and bit 7 a
        // ground timer under 0.25.
        int heroFlags = (player.mantling ? 2 : player.lunging ? 1 : 0)
            | (Math.max(0, player.lungeDir) << 2);
        if (player.diving) heroFlags |= 0x10;
        heroFlags |= (mantleSideIndex & 3) << 5;
        if (player.groundTimer < 0.25f) heroFlags |= 0x80;
        return heroFlags;
    }

    int getSideBits() { return (packedBits >> 5) & 3; }

    void reset() {
        flags = 0;
        range = 0f;
        sideIndex = 0;
        offset.zero();
    }

    void write(PacketCodec.PacketWriter writer) {
        // Both values are quantised to 0..15: an opacity of 0.5 is sent as 8 and read back as 8/15
        // ≈ 0.533.
        int opacity4 = Math.round(Math.clamp(opacity, 0f, 1f) * 15f);
        int tint4 = Math.round(Math.clamp(tint, 0f, 1f) * 15f);
        // The byte order here must match read: flags, opacity/tint, status, then the optional
        // yaw/side and range, offset XYZ and heading bytes.
        writer.writeByte(flags)
            .writeByte(opacity4 << 4 | tint4)
            .writeByte(packedBits);
        if ((flags & FLAG_ARG6) != 0) {
            // The yaw uses 64 steps of about 5.6°. floorMod maps negatives into range, so -π/2
            // becomes -16, which is 48.
            int yaw6 = Math.floorMod(Math.round(yaw / (float) (Math.PI * 2) * 64f), 64);
            writer.writeByte(yaw6 << 2 | (sideIndex & 3))
                .writeByte(Math.clamp(Math.round(range), 0, 255));
        }
        if ((flags & FLAG_ARG7) != 0) {
            writer.writeByte(encodeOffset(offset.x))
                .writeByte(encodeOffset(offset.y))
                .writeByte(encodeOffset(offset.z));
        }
        if ((flags & FLAG_ARG8) != 0)
            writer.writeByte(Math.floorMod(Math.round(heading / (float) (Math.PI * 2) * 256f), 256));
    }

    private static int encodeOffset(float value) {
        // Half units clamped to ±127 limit each axis to ±63.5.
        return Math.clamp(Math.round(value * 2f), -127, 127);
    }

    void read(PacketCodec.PacketReader reader) {
        int readFlags = reader.readUnsignedByte();
        int opacityAndTint = reader.readUnsignedByte();
        packedBits = reader.readUnsignedByte();
        opacity = (opacityAndTint >> 4) / 15f;
        tint = (opacityAndTint & 15) / 15f;
        if ((readFlags & FLAG_ARG6) != 0) {
            int yawAndSide = reader.readUnsignedByte();
            setYawAndSide((yawAndSide >> 2) * (float) (Math.PI * 2) / 64f,
                yawAndSide & 3, reader.readUnsignedByte());
        }
        if ((readFlags & FLAG_ARG7) != 0) {
            addOffset(reader.readByte() * 0.5f, reader.readByte() * 0.5f, reader.readByte() * 0.5f);
        }
        if ((readFlags & FLAG_ARG8) != 0)
            heading = reader.readUnsignedByte() * (float) (Math.PI * 2) / 256f;
        // The read flags are OR-ed into any pending delta, so a read merges with a delta that has
        // not been applied yet.
        flags |= readFlags;
    }

    /** Applies this delta to the pose, then resets it. */
    void applyTo(Pose.CameraPose pose) {
        // Cues are only ever set to true here, never cleared on the pose.
        if ((flags & FLAG_ARG1) != 0) pose.primaryCue = true;
        if ((flags & FLAG_ARG2) != 0) pose.secondaryCue = true;
        if ((flags & FLAG_ARG3) != 0) pose.tertiaryCue = true;
        if ((flags & FLAG_ARG4) != 0) pose.quaternaryCue = true;
        if ((flags & FLAG_ARG5) != 0) pose.quinaryCue = true;
        if ((flags & FLAG_ARG6) != 0) {
            pose.orbitActive = true;
            pose.orbitDirection.set((float) Math.sin(yaw), 0f, -(float) Math.cos(yaw));
            pose.orbitSide = sideIndex;
            pose.orbitRange = range;
        }
        if ((flags & FLAG_ARG7) != 0) {
            pose.offsetActive = true;
            pose.offset.set(offset);
        }
        if ((flags & FLAG_ARG8) != 0) {
            pose.headingActive = true;
            pose.headingDirection.set((float) Math.sin(heading), 0f, -(float) Math.cos(heading));
        }
        pose.opacity = opacity;
        pose.tint = tint;
        pose.range = range;
        int movementMode = packedBits & 3;
        int lungeDir = (packedBits >> 2) & 3;
        pose.lunging = movementMode == 1;
        pose.mantling = movementMode == 2;
        pose.diving = (packedBits & 16) != 0;
        pose.lungeDirection.set(PlayerController.DIR_X[lungeDir], 0f, PlayerController.DIR_Z[lungeDir]);
        // Only the rising edge of the 0x80 bit sets the cue.
        boolean flagged = (packedBits & 128) != 0;
        if (flagged && !wasFlagged) pose.landingCue = true;
        // wasFlagged is not cleared by reset, so the edge check spans frames.
        wasFlagged = flagged;
        // reset keeps yaw, heading, opacity, tint and packedBits, so later writes resend them.
        reset();
    }

    // The names the combat, bot and network code call the same cues by.

    /** The shot cue (the first flag). */
    void fire() {
        setFirstFlag();
    }

    /** A hit taken from the yaw's direction on a side, strength kept as the largest since the last reset (range). */
    void flinch(float yaw, int side, float strength) {
        setYawAndSide(yaw, side, strength);
    }

    void startAttack(float yaw, int side, float strength) {
        setYawAndSide(yaw, side, strength);
    }

    void add(float yaw, int side, float strength) {
        setYawAndSide(yaw, side, strength);
    }

    void readFrom(PacketCodec.PacketReader reader) {
        read(reader);
    }

    void fill(Pose.CameraPose pose) {
        applyTo(pose);
    }
}
