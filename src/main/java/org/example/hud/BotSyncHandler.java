package org.example.hud;

import org.example.portmap.PacketCodec;

/** Exchanges mission state and weapon loadouts between host and guests. */
final class BotSyncHandler {
    /** Handed on to the mission log. */
    static final int MSG_FORWARD       = 66;
    /** Mission id and wrath level. */
    static final int MSG_CONFIG        = 67;
    /** Weapon loadout: a count followed by one packed int per weapon. */
    static final int MSG_LOADOUT       = 68;

    final MissionManager owner;
    final Game game;

    BotSyncHandler(MissionManager mgr) {
        this.owner = mgr;
        // The handler talks through the owner's Game.
        this.game = owner.game;
    }

    /** A client starting its run: the mission and the loadouts it was sent so far are dropped until the host sends them again. */
    void reset() {
        owner.missionIndex = -1;
        owner.savedWrath = 0;
        owner.cachedRanks.clear();
    }

    void sendState() {
        if (!game.isOnline()) return;
        game.session.sendPacket(buildStateMessage());
        owner.missionLog.syncReady();
    }

    void sendToPlayer(RemotePlayer remote) {
        // Players without an input channel get nothing.
        if (game.isOnline() && remote.input != null) remote.input.send(buildStateMessage());
    }

    void onMessage(PacketCodec.PacketReader in) {
        if (in.type == MSG_FORWARD) { owner.missionLog.onSetupMessage(in); return; }
        if (in.type != MSG_CONFIG) return;
        int idx = in.readShort();
        int wrath = in.readUnsignedByte();
        // Mission ids not known here become -1, the same as "no mission".
        owner.missionIndex = Mission.fromId(idx) != null ? idx : -1;
        owner.savedWrath = Math.clamp(wrath, 0, 8);
    }

    void onPlayerMessage(RemotePlayer remote, PacketCodec.PacketReader in) {
        if (in.type == MSG_FORWARD) { owner.missionLog.onReadyMessage(remote, in); return; }
        if (in.type != MSG_LOADOUT) return;
        int n = in.readUnsignedByte();
        int[] slots = new int[Game.Weapon.values().length];
        // All n ints are read, even past the known weapons, so the reader stays aligned; missing
        // entries stay 0.
        for (int i = 0; i < n; i++) {
            int flags = in.readInt();
            if (i < slots.length) slots[i] = decodeSlot(flags);
        }
        owner.cachedRanks.put(remote.playerId, slots);
        Building b = owner.run.heroById(remote.playerId);
        // Only as many levels as both arrays hold are copied.
        if (b != null) System.arraycopy(slots, 0, b.slotLevels, 0, Math.min(slots.length, b.slotLevels.length));
    }

    private PacketCodec.PacketWriter buildStateMessage() {
        // In versus sessions, peers receive id -1 and wrath 0; in the lobby they get the pick.
        Mission.Entry mode = game.session.creative ? null : owner.activeMission;
        return new PacketCodec.PacketWriter(MSG_CONFIG)
                .writeShort(mode == null ? -1 : mode.id())
                .writeByte(mode == null ? 0 : owner.wrathLevel);
    }

    void sendLoadout() {
        // Only the session host sends loadouts.
        if (!game.isHosting()) return;
        int[] ranks = owner.getStats().weaponRanks;
        PacketCodec.PacketWriter w = new PacketCodec.PacketWriter(MSG_LOADOUT).writeByte(ranks.length);
        for (int r : ranks) w.writeInt(r);
        game.session.sendToPeer(w);
    }

    /** Rebuilds a received slot value, keeping only a valid level, unlocked slots and matching weapons. */
    private static int decodeSlot(int packed) {
        // The level is clamped to 0..5 before any slot is rebuilt.
        int unlocks = Armory.withLevel(0, Math.clamp(Armory.level(packed), 0, 5));
        int slots = Armory.slotsForLevel(Armory.level(unlocks));
        // At most three slots are taken, however many the level unlocks.
        for (int s = 0; s < Math.min(slots, 3); s++) if ((Armory.isSlotOpen(packed, s))) {
            unlocks = Armory.withSlotOpen(unlocks, s);
            Enchant slot = Armory.modAt(packed, s);
            // A weapon is kept only when it belongs to the slot it was sent in.
            if (slot != null && slot.slot == s) unlocks = Armory.withMod(unlocks, s, slot);
        }
        return unlocks;
    }
}
