package org.example.hud;

import java.util.Map;
import java.util.TreeMap;

import org.example.portmap.PacketCodec;
import org.joml.Vector3f;

/** Netstats: once a second the host sends each peer a stamped ping; a ping that is still unanswered at the next
 *  round, or answered after more than a second, counts as lost. Every two seconds the host folds the samples into
 *  a 0..9999 ms / loss percentage pair per player and sends the table; clients only store the rows. */
final class NetStats {
    static final int NET_STATS_ID = 89;
    static final int OP_EFFECT = 1, OP_PING = 2, OP_PONG = 3, OP_ROWS = 4;

    private static double now() { return System.nanoTime() / 1e9; }

    private final Game game;
    /** host side: per client id -> {last ping seq, its send time, pings this window, missed pings, ms avg}. */
    private final Map<Integer, double[]> samples = new TreeMap<>();
    private int tick;
    private float sendTimer, statsTimer;
    /** rows every role renders: playerId -> {ms, loss%}. */
    final Map<Integer, int[]> rows = new TreeMap<>();
    private int logCount;

    NetStats(Game game) { this.game = game; }

    void reset() { samples.clear(); rows.clear(); }

    void update(float delta) {
        double clock = now();
        MultiplayerSession session = game.session;
        if (session == null) { if (!rows.isEmpty()) reset(); return; }
        // Clients and hosts that have not joined never measure; they only receive rows from the
        // host.
        if (session.remote || !session.joined) return; // host-measured stats (incl. host row) ride the rows packet
        sendTimer -= delta;
        statsTimer -= delta;
        if (sendTimer <= 0) {
            // Timers are reset to fixed values rather than topped up, so any overshoot is dropped.
            // Both start at zero, so the first update pings and publishes at once.
            sendTimer = 1f;
            tick++;
            for (RemotePlayer player : session.players.values()) {
                if (player.input == null) continue;
                // The layout is {seq, sentAt, pings, missed, avgMs}, and a seq of -1 means no ping
                // is outstanding.
                double[] sample = samples.computeIfAbsent(player.playerId, id -> new double[]{-1, 0, 0, 0, 0});
                // An unanswered ping from the previous round becomes a miss before its slot is
                // reused for this round's ping.
                if (sample[0] >= 0) sample[3]++; // previous ping never answered this window
                sample[0] = tick;
                sample[1] = clock;
                sample[2]++;
                // The send time travels as raw double bits and comes back unchanged. The round
                // trip is then measured against the host's own clock.
                player.input.send(new PacketCodec.PacketWriter(NET_STATS_ID).writeByte(OP_PING).writeInt(tick).writeLong(Double.doubleToLongBits(clock)));
            }
            // Pruning after the ping loop drops samples for players who have left.
            samples.keySet().removeIf(id -> !session.players.containsKey(id));
        }
        if (statsTimer <= 0) {
            statsTimer = 2f;
            rows.clear();
            rows.put(0, new int[]{0, 0}); // host row
            // The count includes the host row, which is written first with id 0, 0 ms and 0% loss.
            PacketCodec.PacketWriter writer = new PacketCodec.PacketWriter(NET_STATS_ID).writeByte(OP_ROWS).writeByte(samples.size() + 1).writeByte(0).writeShort(0).writeByte(0);
            for (Map.Entry<Integer, double[]> entry : samples.entrySet()) {
                double[] sample = entry.getValue();
                // The value is capped at 9999 to keep it inside the documented 0..9999 ms range.
                int ms = (int) Math.min(9999, Math.round(sample[4]));
                // Loss is missed / pings, so 10 pings with 2 missed gives 20%. A sample with no
                // pings reports 0%.
                int loss = sample[2] <= 0 ? 0 : (int) Math.min(100, Math.round(100 * sample[3] / sample[2]));
                rows.put(entry.getKey(), new int[]{ms, loss});
                writer.writeByte(entry.getKey()).writeShort(ms).writeByte(loss);
                // Halving both counts keeps the ratio but fades old windows. For example, 10/2
                // becomes 5/1, and a new window adding 2 pings with 1 miss gives 7/2, which is
                // 29%.
                sample[2] *= 0.5;
                sample[3] *= 0.5; // decay so the estimate follows the current link
            }
            session.sendPacket(writer);
            // Only the first three tables that contain a peer are logged.
            if (logCount++ < 3 && rows.size() > 1) HudController.log("netstats host " + rowsSummary());
        }
    }

    /** Sends an effect packet: through broadcast when the session is remote, otherwise through sendPacket. */
    void broadcastEffect(int sourceId, int type, Vector3f position, int radius, int color) {
        PacketCodec.PacketWriter writer = new PacketCodec.PacketWriter(NET_STATS_ID).writeByte(OP_EFFECT).writeByte(sourceId)
                .writeByte(type).writeVector(position).writeInt(radius).writeByte(color);
        if (game.session.remote) game.session.broadcast(writer);
        else game.session.sendPacket(writer);
    }

    /** Host: handle ping replies and effect packets arriving from a client. */
    boolean onPeerPacket(RemotePlayer player, PacketCodec.PacketReader reader) {
        if (reader.type != NET_STATS_ID) return false;
        switch (reader.readByte()) {
            case OP_PONG -> {
                int sequence = reader.readInt();
                double sentAt = Double.longBitsToDouble(reader.readLong());
                double[] sample = samples.get(player.playerId);
                // Non-finite bits mean the echoed time is garbage, so the pong is ignored.
                if (sample != null && Double.isFinite(sentAt)) {
                    double ms = (now() - sentAt) * 1000;
                    // Only the matching sequence clears the outstanding ping. That keeps the next
                    // round from counting it as missed a second time.
                    if (sequence == (int) sample[0]) {
                        sample[0] = -1;
                        if (ms > 1000) sample[3]++; // answered after its window — count as lost
                    }
                    // The first reply seeds the average directly; later ones blend 70/30. For
                    // example, an average of 100 with a new 200 ms reply gives 130.
                    sample[4] = sample[4] <= 0 ? ms : sample[4] * 0.7 + ms * 0.3;
                }
            }
            case OP_EFFECT -> {
                reader.readByte(); // sender id; the player's own id is used instead
                int type = reader.readByte();
                Vector3f position = reader.readVector();
                int radius = reader.readInt();
                int color = reader.readByte();
                // A NaN or infinite component makes the sum non-finite, and so does an overflowing
                // sum.
                if (!Float.isFinite(position.x + position.y + position.z)) return true; // drop garbage effect packets
                game.overlay.markers.addPing(player.playerId, type, position, radius, color, false);
                if (player.input != null) { // relay the effect with the sender's id attached
                    game.session.sendPacketTo(player.input, new PacketCodec.PacketWriter(NET_STATS_ID).writeByte(OP_EFFECT)
                            .writeByte(player.playerId).writeByte(type).writeVector(position).writeInt(radius).writeByte(color));
                }
            }
            default -> { }
        }
        return true;
    }

    /** Client: handle pings/rows/effects arriving from the host. */
    boolean onServerPacket(PacketCodec.PacketReader reader) {
        if (reader.type != NET_STATS_ID) return false;
        switch (reader.readByte()) {
            case OP_PING -> {
                int sequence = reader.readInt();
                long sentAt = reader.readLong();
                // The client echoes sequence and time unread, so only the host's clock matters.
                game.session.broadcast(new PacketCodec.PacketWriter(NET_STATS_ID).writeByte(OP_PONG).writeInt(sequence).writeLong(sentAt));
            }
            case OP_EFFECT -> {
                int sourceId = reader.readByte();
                int type = reader.readByte();
                Vector3f position = reader.readVector();
                int radius = reader.readInt();
                int color = reader.readByte();
                // The sender check runs first, so the local player's own effects are dropped even
                // when valid.
                if (sourceId == game.localId()) return true; // skip effects the local player sent
                if (!Float.isFinite(position.x + position.y + position.z)) return true; // drop garbage effect packets
                game.overlay.markers.addPing(sourceId, type, position, radius, color, false); // relayed peer effect
            }
            case OP_ROWS -> {
                int count = reader.readByte();
                // Rows are cleared first so players missing from the host's table disappear.
                rows.clear();
                for (int i = 0; i < count; i++) {
                    int playerId = reader.readByte();
                    int ms = reader.readShort();
                    int loss = reader.readByte();
                    rows.put(playerId, new int[]{ms, loss});
                }
                if (logCount++ < 3) HudController.log("netstats rows=" + count + " " + rowsSummary());
            }
            default -> { }
        }
        return true;
    }

    private String rowsSummary() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, int[]> entry : rows.entrySet())
            builder.append(entry.getKey()).append('=').append(entry.getValue()[0]).append("ms/")
                    .append(entry.getValue()[1]).append("% ");
        // Trimming removes the trailing space after the last entry.
        return builder.toString().trim();
    }

    /**
     * The result is null for a player without a row.
     */
    int[] getRow(int playerId) { return rows.get(playerId); }
}
