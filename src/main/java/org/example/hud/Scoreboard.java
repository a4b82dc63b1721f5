package org.example.hud;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.example.portmap.PacketCodec.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;

/**
 * The round of a multiplayer match as every peer sees it: its time and frag limits, the clock, the
 * frag table, the awards and who is ready for a rematch. The host keeps it and sends it
 * ({@link #snapshot}); the others take it over ({@link #readState}).
 */
final class Scoreboard {
    /** A player's line of the table: frags and deaths; the frags are the score. */
    record ScoreRow(int playerId, String name, int kills, int deaths) {
        int score() { return kills; }
    }

    /** An award of the results: its kind (VictoryScreen's list), who earned it and the value. */
    record Award(int kind, int playerId, int value) {}

    /** The time limits (seconds) and frag limits the lobby offers; 0 is none. */
    static final int[] TIME_OPTIONS = {0, 120, 300, 600, 900}, FRAG_OPTIONS = {0, 10, 15, 25, 50};
    /** Why a round ended ({@link #mode}): the time ran out, or a player reached the frag limit. */
    static final int END_TIME = 0, END_FRAGS = 1;

    private final MultiplayerSession session;
    /** The round's limits: seconds (0 none) and frags (0 none). */
    int timeLimit = 300, killLimit = 25;
    /** Seconds played in the round, and seconds left of the time limit. */
    float clock, timeLeft = 300;
    /** 1 while a timed round is running (the mode HUD shows the clock), else 0. */
    int timerRunning;
    /** The round is over (results show); the reason and the winner (player id, -1 a draw). */
    boolean finished, showingTally;
    int mode = END_TIME, winnerId = -1;
    /** The table, best first; the awards of the finished round. */
    final List<ScoreRow> rows = new ArrayList<>();
    final List<Award> awards = new ArrayList<>();
    /** Players who asked for a rematch on the results. */
    final Set<Integer> readyIds = new LinkedHashSet<>();
    /** The row the table marks, and whether it is shown outside the results. */
    int selectedRow = -1;
    boolean visible;
    /** The key the settings' result override for the local player is stored under. */
    String playerKey = "";

    Scoreboard(MultiplayerSession session) {
        this.session = session;
    }

    /** A new round: the clock starts again from the limits, the table, awards and result are cleared. */
    void reset() {
        clock = 0f;
        timeLeft = timeLimit;
        timerRunning = timeLimit > 0 ? 1 : 0;
        finished = showingTally = false;
        mode = END_TIME;
        winnerId = -1;
        rows.clear();
        awards.clear();
        readyIds.clear();
        selectedRow = -1;
        playerKey = session.world.settings.playerName;
    }

    /** Host: runs the clock and ends the round once the time is up. */
    void update(float dt) {
        if (session.inLobby || finished) return;
        if (!session.remote) {
            rebuildRows();
            setClock(clock + dt);
            if (timeLimit > 0 && timeLeft <= 0f) finish(END_TIME);
        }
    }

    /** Sets the seconds played (a client takes the host's), and the time left from it. */
    void setClock(float seconds) {
        clock = seconds;
        timeLeft = timeLimit > 0 ? Math.max(0f, timeLimit - seconds) : 0f;
        timerRunning = timeLimit > 0 && !finished ? 1 : 0;
    }

    /**
     * A player died; the killer (-1 none) now has {@code frags}. On the host a killer reaching the
     * frag limit ends the round.
     */
    void recordKill(int victimId, int killerId, boolean headshot, int frags) {
        if (session.remote || finished) return;
        rebuildRows();
        // A mode with its own goal (every one but free for all) ends the round itself.
        if (killerId >= 0 && killLimit > 0 && frags >= killLimit && !session.world.modes.isObjectivePending()) finish(END_FRAGS);
    }

    /** Host: ends the round for this reason; the best row wins unless it ties the next. */
    void finish(int reason) {
        if (finished) return;
        ModeController modes = session.world.modes;
        boolean byMode = !session.remote && modes.isModeRunning();
        rebuildRows();
        finished = showingTally = true;
        timerRunning = 0;
        mode = reason;
        winnerId = rows.isEmpty() || rows.size() > 1 && rankOf(rows, 1) == 0 ? -1 : rows.get(0).playerId();
        if (byMode) {
            // The mode's rules decide: its winner (or winning team's best row), its ties and its awards.
            modes.endMatch(reason);
            int want = modes.winner >= 0 ? modes.winner : winnerId;
            winnerId = -1;
            if (!rows.isEmpty() && !modes.isTied(rows))
                for (ScoreRow row : rows) if (modes.isWinner(row.playerId(), want)) { winnerId = row.playerId(); break; }
            modes.collectAwards(rows, awards);
        }
        if (!session.remote) session.sendWorldState();
    }

    /** The host's table from the frags and deaths of everybody in the session. */
    private void rebuildRows() {
        rows.clear();
        Game game = session.world;
        rows.add(new ScoreRow(session.localId, game.settings.playerName, game.localFrags, game.localDeaths));
        for (RemotePlayer player : session.players.values())
            rows.add(new ScoreRow(player.playerId, player.name, player.kills, player.deaths));
        rows.sort((a, b) -> a.kills() != b.kills() ? b.kills() - a.kills() : a.deaths() - b.deaths());
    }

    /** The place (0 first) of row {@code index}: rows with the same frags and deaths share it. */
    static int rankOf(List<ScoreRow> rows, int index) {
        int rank = index;
        while (rank > 0 && rows.get(rank - 1).kills() == rows.get(index).kills()
                && rows.get(rank - 1).deaths() == rows.get(index).deaths()) rank--;
        return rank;
    }

    /** The winner's player id, -1 for a draw or a round still running. */
    int winnerId() { return winnerId; }

    /** The seconds played as the results show them, m:ss. */
    String clockText() {
        int seconds = (int) clock;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    /** The round's outcome is settled for everybody (the results may show). */
    boolean isFinal() { return finished; }

    /** The name of a player of the table, "" for one not in it. */
    String nameOf(int playerId) {
        for (ScoreRow row : rows) if (row.playerId() == playerId) return row.name();
        return "";
    }

    /** Host: the round's state for the peers (OP_WORLD_STATE). */
    PacketWriter snapshot() {
        PacketWriter packet = new PacketWriter(MultiplayerSession.OP_WORLD_STATE).writeFloat(clock)
                .writeBoolean(finished).writeByte(mode).writeByte(winnerId + 1).writeByte(rows.size());
        for (ScoreRow row : rows)
            packet.writeByte(row.playerId()).writeUtf(row.name()).writeShort(row.kills()).writeShort(row.deaths());
        packet.writeByte(awards.size());
        for (Award award : awards) packet.writeByte(award.kind()).writeByte(award.playerId()).writeShort(award.value());
        return packet;
    }

    /** Client: takes over the host's {@link #snapshot}. */
    void readState(PacketReader packet) {
        float seconds = packet.readFloat();
        boolean over = packet.readBoolean();
        mode = packet.readUnsignedByte();
        winnerId = packet.readUnsignedByte() - 1;
        rows.clear();
        for (int n = packet.readUnsignedByte(); n > 0; n--)
            rows.add(new ScoreRow(packet.readUnsignedByte(), packet.readUtf(), packet.readShort(), packet.readShort()));
        awards.clear();
        for (int n = packet.readUnsignedByte(); n > 0; n--)
            awards.add(new Award(packet.readUnsignedByte(), packet.readUnsignedByte(), packet.readShort()));
        if (over && !finished) showingTally = true;
        finished = over;
        setClock(seconds);
    }
}
