package org.example.hud;

import java.util.List;

/**
 * The party a run is played by: the players of the session (the local player alone without
 * one) and the mission they set out on, known by its bonus code and seed. A run drops a mission
 * pick that is not the party's.
 */
final class Party {
    final Missions.Mission mission;
    final int bonus;
    final long seed;
    private final Game game;
    private final MultiplayerSession session;

    Party(Game game, Missions.Mission mission) {
        this.game = game;
        this.mission = mission;
        this.bonus = mission.bonus();
        this.seed = mission.seed();
        this.session = game.session;
    }

    /** The party is still the one of this mission and session. */
    boolean isFor(Missions.Mission picked, MultiplayerSession current) {
        return picked == mission && current == session;
    }

    int count() {
        return session == null ? 1 : session.playerCount();
    }

    /** One entry per member: its player id (which also picks its colour), name and whether it hosts. */
    List<Object[]> members() {
        if (session == null) return List.<Object[]>of(new Object[] {game.localPlayerId(), game.profile.name, true});
        return session.getPlayerList();
    }
}
