package org.example.hud;

import org.example.portmap.PacketCodec.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;

/**
 * The frag a player scores in a versus match, shown on the killer's HUD: the hit marker and the
 * kill feed's "Frag" row. The host shows its own and sends the others theirs (packet 79, the
 * victim's id).
 */
final class KillMarkers {
    static final int PACKET = 79;

    private final Game game;

    KillMarkers(Game game) {
        this.game = game;
    }

    /** Host: killerId fragged victimId (cause and recap as the kill was reported). */
    void show(int killerId, int victimId, int cause, boolean recap) {
        if (killerId == game.localPlayerId()) {
            flash();
            return;
        }
        RemotePlayer killer = game.session == null ? null : game.session.getPlayer(killerId);
        if (killer != null && killer.controls != null) killer.controls.send(new PacketWriter(PACKET).writeByte(victimId));
    }

    /** Client: the host confirmed a frag of the local player's. */
    void read(PacketReader packet) {
        packet.readUnsignedByte();
        flash();
    }

    private void flash() {
        game.feedback.onHit();
        if (game.hud == null) return;
        boolean was = game.fragKill;
        game.fragKill = true;
        game.hud.killFeed.onKill(0, false, "");
        game.fragKill = was;
    }
}
