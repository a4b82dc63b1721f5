package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class TeamsTest {
    @Test
    void assignmentIsBalancedAndIndependentOfListOrder() {
        Teams teams = new Teams();
        teams.active = true;
        teams.assignTeams(List.of(7, 3, 9, 1, 5), new Random(42));
        // Five players can't split evenly, so the sizes must differ by exactly one.
        assertEquals(1, Math.abs(teams.countTeam(Teams.FIRST) - teams.countTeam(Teams.SECOND)));
        Teams reordered = new Teams();
        reordered.assignTeams(List.of(1, 3, 5, 7, 9), new Random(42));
        // The same players in another order, with the same seed, get the same map, so the
        // assignment depends only on the set of players.
        assertEquals(teams.teamByPlayer, reordered.teamByPlayer);
    }

    @Test
    void inactiveTeamsHaveNoTeammatesAndDominanceNeedsTwoMore() {
        Teams teams = new Teams();
        // Teams are assigned while inactive: the map is filled, but teamOf still reports NONE.
        teams.assignTeams(List.of(1, 2, 3, 4), new Random(1));
        int mate = teams.teamByPlayer.entrySet().stream()
                .filter(e -> e.getKey() != 1 && e.getValue().equals(teams.teamByPlayer.get(1)))
                .findFirst().orElseThrow().getKey();
        assertEquals(Teams.NONE, teams.teamOf(1));
        assertFalse(teams.sameTeam(1, mate));
        teams.active = true;
        assertTrue(teams.sameTeam(1, mate));
        // A player never counts as its own teammate.
        assertFalse(teams.sameTeam(1, 1));
        assertEquals(Teams.NONE, teams.dominantTeam());
        // One extra FIRST player is not enough for dominance. A second one makes FIRST dominant,
        // so it takes a lead of two.
        teams.teamByPlayer.put(5, Teams.FIRST);
        assertEquals(Teams.NONE, teams.dominantTeam());
        teams.teamByPlayer.put(6, Teams.FIRST);
        assertEquals(Teams.FIRST, teams.dominantTeam());
    }
}
