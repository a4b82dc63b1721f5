/*
 * Mutable state of one game room, shared by reference with its member clients. It has no logic of
 * its own beyond the display string.
 */
package org.example.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One game room: settings, play state, scores and members. */
final class Lobby {
    final int id;
    String name = "";
    String host = "";
    int playerCount = 0;
    int ownerSeat = -1;
    int maxPlayers = 8;
    boolean ranked;
    boolean locked;
    boolean started;
    boolean finished;
    /**
     * LinkedHashMap returns the scores in insertion order.
     */
    final Map<String, Integer> scores = new LinkedHashMap<>();
    Client owner;
    final List<Client> members = new ArrayList<>();
    long createdAt;
    boolean closed;
    final Set<String> invited = new HashSet<>();
    String password = "";
    String code = ""; // the RoomCode that invites into this lobby
    boolean paused;

    Lobby(int id) { this.id = id; }

    @Override public String toString() {
        return "lobby #" + id + " '" + name + "'";
    }
}
